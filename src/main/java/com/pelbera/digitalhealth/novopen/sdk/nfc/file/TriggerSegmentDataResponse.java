/*
 * Parses the response to a segment data trigger from an NDEF file by reading a fixed sequence of
 * 16-bit fields from the PHD data in the constructor. The last field, the response code, is mapped
 * to the nested Status enum so callers can check the outcome without comparing raw numbers. The
 * raw code also stays available.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ActionType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;

/**
 * This class represents the SPD for the segment trigger response.
 */
public class TriggerSegmentDataResponse extends NDEFFile {

	private final int invokeId;

	private final Choice choice;

	private final int objectHandle;

	private final ActionType actionType;

	private final int actionInfoArgsLength;

	private final int segmentId;

	private final int responseCode;

	private final Status status;

	public TriggerSegmentDataResponse(ByteArray file) {
		super(file);

		// Uses the same starting offset 6 as the segment response; the eight 16-bit reads below
		// cover 16 bytes and end at offset 22.
		var reader = new ByteArrayReader(getPhdData(), 6);

		invokeId = reader.readUInt16();
		choice = new Choice(ChoiceType.fromCode(reader.readUInt16()), reader.readUInt16());
		objectHandle = reader.readUInt16();
		// actionType goes through ActionType.fromCode, so what an unlisted code yields depends on
		// that method.
		actionType = ActionType.fromCode(reader.readUInt16());
		actionInfoArgsLength = reader.readUInt16();
		segmentId = reader.readUInt16();
		responseCode = reader.readUInt16();
		// Status is derived from responseCode after that value is stored; for example, 3 gives
		// SEGMENT_EMPTY and 5 gives UNKNOWN.
		status = Status.fromCode(responseCode);
	}

	@Override
	public String toString() {
		return "TriggerSegmentDataResponse{\n" + "invokeId=" + invokeId + '\n' + " choice=" + choice + '\n' + " objectHandle=" + objectHandle + '\n' + " actionType=" + actionType + '\n' + " actionInfoArgsLength=" + actionInfoArgsLength + '\n' + " segmentId=" + segmentId + '\n' + " responseCode=" + responseCode + '\n' + " status=" + status + '}' + ' ' + super.toString();
	}

	public int getActionInfoArgsLength() {
		return actionInfoArgsLength;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public Choice getChoice() {
		return choice;
	}

	public int getInvokeId() {
		return invokeId;
	}

	public int getObjectHandle() {
		return objectHandle;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public int getSegmentId() {
		return segmentId;
	}

	public Status getStatus() {
		return status;
	}

	public enum Status {
		SUCCESS(0),
		SEGMENT_NOT_FOUND(1),
		NO_ACCESS(2),
		SEGMENT_EMPTY(3),
		UNKNOWN_ERROR(9),
		UNKNOWN(-1);

		/**
		 * Numeric value matched against the response code read from the file.
		 */
		private final int code;

		Status(int code) {
			this.code = code;
		}

		/**
		 * Searches all constants in declaration order; the first match wins, and any code not
		 * listed falls back to UNKNOWN rather than throwing.
		 */
		private static Status fromCode(int code) {
			for (var status : Status.values()) {
				if (status.code == code) {
					return status;
				}
			}
			return UNKNOWN;
		}
	}
}
