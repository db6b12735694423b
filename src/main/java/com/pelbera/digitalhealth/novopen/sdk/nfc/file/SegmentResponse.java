/*
 * Parses a segment response carried in an NDEF file. The superclass constructor runs first, then
 * every field is read in a fixed order from the PHD data that getPhdData() returns. All values are
 * read once, in the constructor, and kept in final fields that the getters expose. toString prints
 * them before the superclass's own text.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;

/**
 * This class represents the SPD for the segment response.
 */
public class SegmentResponse extends NDEFFile {

	private final int invokeId;

	private final Choice choice;

	private final int objHandle;

	private final int rtc;

	private final int eventType;

	private final int eventLength;

	private final int segmentId;

	private final int segmentEventEntryIndex;

	private final int entryIndex;

	private final int segmentEventEntryCount;

	private final int entriesCount;

	private final int segmentEventStatus;

	private final int entriesLength;

	private final ByteArray segmentData;

	public SegmentResponse(ByteArray file) {
		super(file);

		// The second argument 6 is where reading starts, so the leading 6 bytes of the PHD data
		// belong to no field here.
		var reader = new ByteArrayReader(getPhdData(), 6);

		// The reads must stay in this order because each one advances the same reader; reordering
		// them would shift every later field.
		invokeId = reader.readUInt16();
		// Java evaluates arguments left to right, so the first 16-bit word is the choice type code
		// and the second is its value.
		choice = new Choice(ChoiceType.fromCode(reader.readUInt16()), reader.readUInt16());
		objHandle = reader.readUInt16();
		// rtc is the only 32-bit read. With it the fixed header is 30 bytes (eight for invokeId,
		// choice and objHandle, four for rtc, eighteen for the nine fields below), so with the
		// start at 6 segmentData begins at offset 36.
		rtc = reader.readUInt32();
		eventType = reader.readUInt16();
		eventLength = reader.readUInt16();
		segmentId = reader.readUInt16();
		segmentEventEntryIndex = reader.readUInt16();
		entryIndex = reader.readUInt16();
		segmentEventEntryCount = reader.readUInt16();
		entriesCount = reader.readUInt16();
		segmentEventStatus = reader.readUInt16();
		entriesLength = reader.readUInt16();
		// segmentData takes whatever copyOfRange() returns for the rest of the reader;
		// entriesLength is only stored and is not passed here.
		segmentData = reader.copyOfRange();
	}

	@Override
	public String toString() {
		// The segment data is rendered through toHex, while the other fields print as decimal
		// numbers.
		return "SegmentResponse{\n" + " invokeId=" + invokeId + '\n' + " choice=" + choice + '\n' + " objHandle=" + objHandle + '\n' + " rtc=" + rtc + '\n' + " eventType=" + eventType + '\n' + " eventLength=" + eventLength + '\n' + " segmentId=" + segmentId + '\n' + " segmentEventEntryIndex=" + segmentEventEntryIndex + '\n' + " entryIndex=" + entryIndex + '\n' + " segmentEventEntryCount=" + segmentEventEntryCount + '\n' + " entriesCount=" + entriesCount + '\n' + " segmentEventStatus=" + segmentEventStatus + '\n' + " entriesLength=" + entriesLength + '\n' + " segmentData=" + segmentData.toHex() + '}' + ' ' + super.toString();
	}

	public Choice getChoice() {
		return choice;
	}

	public int getEntriesCount() {
		return entriesCount;
	}

	public int getEntriesLength() {
		return entriesLength;
	}

	public int getEntryIndex() {
		return entryIndex;
	}

	public int getEventLength() {
		return eventLength;
	}

	public int getEventType() {
		return eventType;
	}

	public int getInvokeId() {
		return invokeId;
	}

	public int getObjHandle() {
		return objHandle;
	}

	public int getRtc() {
		return rtc;
	}

	public ByteArray getSegmentData() {
		return segmentData;
	}

	public int getSegmentEventEntryCount() {
		return segmentEventEntryCount;
	}

	public int getSegmentEventEntryIndex() {
		return segmentEventEntryIndex;
	}

	public int getSegmentEventStatus() {
		return segmentEventStatus;
	}

	public int getSegmentId() {
		return segmentId;
	}
}
