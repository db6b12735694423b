/*
 * Parses an NDEF file holding a PHD response that carries MDS attributes: a short header followed
 * by one attribute block. parse runs once from the constructor and wraps the block in a single
 * MdcObject with an unknown part. getModelInfo and getRtc then decode individual attributes from
 * that object. Lombok supplies the public getters.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcObject;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class MDSAttributeResponse extends NDEFFile {
    public static final long serialVersionUID = 1L;

    private Choice choice;

    private int octetString;
    private int invokeId;
    private PartitionNomenclature objectHandle;
    private int attributesCount;
    private int attributesLength;

    private MdcObject attributes;

    public MDSAttributeResponse(final ByteArray ndefFileBytes) {
        super(ndefFileBytes);

        parse();
    }

    private void parse() {
        // Skips the 4 APDU choice bytes at the start of phdData, as ConfirmedEventReport does.
        var reader = new ByteArrayReader(getPhdData(), 4);
        // Fields are read in wire order; the Choice takes two consecutive 16-bit values.
        this.setOctetString(reader.readUInt16())
                .setInvokeId(reader.readUInt16())
                .setChoice(new Choice(reader.readUInt16(), reader.readUInt16()))
                .setObjectHandle(PartitionNomenclature.fromCode(reader.readUInt16()))
                .setAttributesCount(reader.readUInt16())
                .setAttributesLength(reader.readUInt16());

        // Exactly attributesLength bytes are read; nothing after the block in phdData is looked
        // at.
        this.attributes = MdcObject.fromBytes(reader.copyOfRange(this.attributesLength),
                MdcPartObj.UNKNOWN,
                this.getObjectHandle(),
                this.attributesCount,
                this.attributesLength);

    }

    /**
     * Splits the model attribute into strings, each a 16-bit length followed by that many ASCII
     * bytes. Example: bytes 00 02 x x 00 01 y give two strings, of 2 and 1 characters.
     */
    public List<String> getModelInfo() {
        final var result = new ArrayList<String>();

        final var reader = new ByteArrayReader(getAttributes().getAttribute(MdcPartObj.MDC_ATTR_ID_MODEL));

        // Each model entry is a length-prefixed ASCII string
        while (!reader.isEndOfFile()) {
            // The loop stops only at the reader's end, so the attribute must be an exact run of
            // such length-prefixed entries.
            final var length = reader.readUInt16();
            result.add(new String(reader.copyOfRange(length).getBytes(), StandardCharsets.US_ASCII));
        }


        return result;
    }

    public int getRtc() {
        // The relative-time attribute is decoded as one big-endian integer.
        return this.getAttributes().getAttribute(MdcPartObj.MDC_ATTR_TIME_REL).asBigEndian();
    }

    @Override
    public String toString() {
        return "MDSAttributeResponse{" +
                "choice=" + choice +
                "\n octetString=" + octetString +
                "\n invokeId=" + invokeId +
                "\n objectHandle=" + objectHandle +
                "\n attributesCount=" + attributesCount +
                "\n attributesLength=" + attributesLength +
                "\n attributes=" + attributes +
                "} " + super.toString();
    }

    private MDSAttributeResponse setAttributesCount(int attributesCount) {
        this.attributesCount = attributesCount;
        return this;
    }

    private MDSAttributeResponse setAttributesLength(int attributesLength) {
        this.attributesLength = attributesLength;
        return this;
    }

    private MDSAttributeResponse setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private MDSAttributeResponse setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private MDSAttributeResponse setObjectHandle(PartitionNomenclature objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private MDSAttributeResponse setOctetString(int octetString) {
        this.octetString = octetString;
        return this;
    }
}
