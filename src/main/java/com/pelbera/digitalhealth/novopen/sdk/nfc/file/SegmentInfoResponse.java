/*
 * Parses an NDEF file holding a PHD action response that describes a PM segment: a fixed header of
 * 16-bit fields followed by one attribute block. The constructor lets NDEFFile split the frame,
 * then parse fills the fields through chained private setters. It ends by wrapping the attribute
 * block in an MdcObject. The public accessors read the segment usage count, label and id from that
 * block.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ActionType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcObject;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;

public class SegmentInfoResponse extends NDEFFile {

    private int invokeId;
    private Choice choice;
    /**
     * Kept as the raw 16-bit value, whereas ConfirmedEventReport and MDSAttributeResponse map it
     * to a PartitionNomenclature.
     */
    private int objectHandle;
    private ActionType actionType;
    private int actionInfoArgsLength;
    private int segmentCount;
    private int segmentLength;
    private int segmentInstanceId;
    private int attributesCount;
    private int attributesLength;

    private MdcObject attributes;

    public SegmentInfoResponse(ByteArray ndefFileBytes) {
        super(ndefFileBytes);
        parse();
    }

    /**
     * Reads the header strictly in wire order, then the attribute block.
     */
    private void parse() {
        // Offset 6 passes the 4 APDU choice bytes and a further 16-bit field that is not stored,
        // so reading starts at the invoke id.
        var reader = new ByteArrayReader(getPhdData(), 6);

        // The choice code is mapped to a ChoiceType before the Choice is built. setAttributes
        // takes this.attributesLength as its argument. Java runs setAttributesLength, earlier in
        // the chain, before evaluating that argument, so the block length is already set when it
        // is read.
        this.setInvokeId(reader.readUInt16())
                .setChoice(new Choice(ChoiceType.fromCode(reader.readUInt16()), reader.readUInt16()))
                .setObjectHandle(reader.readUInt16())
                .setActionType(ActionType.fromCode(reader.readUInt16()))
                .setActionInfoArgsLength(reader.readUInt16())
                .setSegmentCount(reader.readUInt16())
                .setSegmentLength(reader.readUInt16())
                .setSegmentInstanceId(reader.readUInt16())
                .setAttributesCount(reader.readUInt16())
                .setAttributesLength(reader.readUInt16())
                .setAttributes(MdcObject.fromBytes(reader.copyOfRange(attributesLength),
                        MdcPartObj.UNKNOWN,
                        PartitionNomenclature.Unspecified,
                        this.attributesCount,
                        this.attributesLength));
    }

    /**
     * The usage-count attribute is decoded as one big-endian integer.
     */
    public int getSegmentUsageCount() {
        return this.getAttributes().getAttribute(MdcPartObj.MDC_ATTR_SEG_USAGE_CNT).asBigEndian();
    }

    public String getSegmentLabel() {

        // The label text comes from MdcObject's label decoding, not from the raw attribute bytes.
        return this.getAttributes().getLabelAttribute(MdcPartObj.MDC_ATTR_PM_SEG_LABEL_STRING);
    }

    public int getSegmentId() {
        // Only the first two bytes of the instance-number attribute are read, as an unsigned
        // 16-bit value.
        return attributes.getAttribute(MdcPartObj.MDC_ATTR_ID_INSTNO).asUInt16BigEndian(0);
    }

    @Override
    public String toString() {
        return "SegmentInfoResponse{" +
                "invokeId=" + invokeId +
                "\n choice=" + choice +
                "\n objectHandle=" + objectHandle +
                "\n actionType=" + actionType +
                "\n actionInfoArgsLength=" + actionInfoArgsLength +
                "\n segmentCount=" + segmentCount +
                "\n segmentLength=" + segmentLength +
                "\n segmentInstanceId=" + segmentInstanceId +
                "\n attributesCount=" + attributesCount +
                "\n attributesLength=" + attributesLength +
                "\n attributes=" + attributes +
                "} " + super.toString();
    }

    private SegmentInfoResponse setActionType(ActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    private SegmentInfoResponse setAttributes(MdcObject attributes) {
        this.attributes = attributes;
        return this;
    }

    private SegmentInfoResponse setAttributesCount(int attributesCount) {
        this.attributesCount = attributesCount;
        return this;
    }

    private SegmentInfoResponse setAttributesLength(int attributesLength) {
        this.attributesLength = attributesLength;
        return this;
    }

    private SegmentInfoResponse setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private SegmentInfoResponse setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private SegmentInfoResponse setObjectHandle(int objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private SegmentInfoResponse setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
        return this;
    }

    private SegmentInfoResponse setSegmentInstanceId(int segmentInstanceId) {
        this.segmentInstanceId = segmentInstanceId;
        return this;
    }

    private SegmentInfoResponse setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
        return this;
    }

    public MdcObject getAttributes() {
        return attributes;
    }

    public int getObjectHandle() {
        return objectHandle;
    }

    /**
     * Unlike the other setters this one is public, so callers can change the stored length after
     * parsing.
     */
    public SegmentInfoResponse setActionInfoArgsLength(int actionInfoArgsLength) {
        this.actionInfoArgsLength = actionInfoArgsLength;
        return this;
    }
}
