/*
 * Parses an NDEF file that carries a PHD confirmed event report: a fixed run of 16- and 32-bit
 * header fields, then a list of MDC objects, each with its own attribute block. The constructor
 * lets NDEFFile validate and split the frame. parse then walks the PHD data with one reader and
 * stores the header fields through chained private setters. Parsed objects are kept as an
 * unmodifiable list and also in a map keyed by part and handle, which getAttribute uses to fetch a
 * single attribute. Lombok generates public getters for every field except that map.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcObject;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class ConfirmedEventReport extends NDEFFile {
    public static final long serialVersionUID = 1L;

    /**
     * This is the first 16-bit value after the APDU choice bytes, stored as read.
     */
    private int octetString;
    private int invokeId;
    private PartitionNomenclature objectHandle;
    private int eventTime;
    private int eventType;
    private int eventInfoLength;
    private int configReportId;
    /**
     * Sets how many MDC objects parse reads. configObjectListLength is only stored and is never
     * checked against the bytes consumed.
     */
    private int configObjectListCount;
    private int configObjectListLength;
    private Choice choice;

    private List<MdcObject> mdcObjectList;
    /**
     * Excluded from the Lombok getters and reached only through getAttribute.
     */
    @Getter(AccessLevel.NONE)
    private Map<ConfirmedEventReportObjectKey, MdcObject> mdcObjectMap;

    public ConfirmedEventReport(ByteArray ndefFileBytes) {
        super(ndefFileBytes);

        parse();
    }

    private void parse() {
        // Offset 4 skips the APDU choice type and length that NDEFFile keeps at the front of
        // phdData.
        var reader = new ByteArrayReader(getPhdData(), 4);

        // Each call consumes the next bytes, so the fields must be read in wire order. eventTime
        // is the only 32-bit value, and the Choice takes two consecutive 16-bit values.
        this.setOctetString(reader.readUInt16())
                .setInvokeId(reader.readUInt16())
                .setChoice(new Choice(reader.readUInt16(), reader.readUInt16()))
                .setObjectHandle(PartitionNomenclature.fromCode(reader.readUInt16()))
                .setEventTime(reader.readUInt32())
                .setEventType(reader.readUInt16())
                .setEventInfoLength(reader.readUInt16())
                .setConfigReportId(reader.readUInt16())
                .setConfigObjectListCount(reader.readUInt16())
                .setConfigObjectListLength(reader.readUInt16());

        // The header count is only a capacity hint here; the loop below runs configObjectListCount
        // times whatever bytes remain.
        final var mdcObjects = new ArrayList<MdcObject>(configObjectListCount);

        for (int i = 0; i < this.getConfigObjectListCount(); i++) {


            // Each object starts with four 16-bit values: part, handle, attribute count and
            // attribute list length, in that order.
            final var mdcPartObj = MdcPartObj.fromCode(reader.readUInt16());
            final var handle = PartitionNomenclature.fromCode(reader.readUInt16());
            final var attributeCount = reader.readUInt16();
            final var attributeListLength = reader.readUInt16();

            // Takes attributeListLength bytes as the object's attribute block. The next object's
            // header is read right after them, so a wrong length shifts every later object.
            final var mdcObj = MdcObject.fromBytes(reader.copyOfRange(attributeListLength), mdcPartObj, handle, attributeCount, attributeListLength);
            mdcObjects.add(mdcObj);

        }

        setMdcObjectList(mdcObjects);

    }

    private ConfirmedEventReport setMdcObjectList(final List<MdcObject> mdcObjectList) {
        // The list is exposed read-only; the map is a separate HashMap built from the same
        // objects.
        this.mdcObjectList = Collections.unmodifiableList(mdcObjectList);
        // Collectors.toMap throws IllegalStateException when two objects give the same key, so a
        // report that repeats a part and handle pair fails construction.
        this.mdcObjectMap = new HashMap<>(mdcObjectList
                .stream()
                .collect(Collectors.toMap(m -> ConfirmedEventReportObjectKey.getByPartAndNomenclature(m.getMdcPartObj(), m.getHandle()), m -> m)));
        return this;
    }

    @Override
    public String toString() {
        return "ConfirmedEventReport{" +
                "\napduChoice=" + getApduChoice() +
                "\nchoice=" + choice +
                "\noctetString=" + octetString +
                "\ninvokeId=" + invokeId +
                "\nobjectHandle=" + objectHandle +
                "\neventTime=" + eventTime +
                "\neventType=" + eventType +
                "\neventInfoLength=" + eventInfoLength +
                "\nconfigReportId=" + configReportId +
                "\nconfigObjectListCount=" + configObjectListCount +
                "\nconfigObjectListLength=" + configObjectListLength +
                "\nmdcObjectList=" + mdcObjectList +
                "\n}";
    }

    /**
     * Looks up the object for objectKey, then the attribute for mdcPartObj inside it. If either
     * lookup gives null, the Optional is empty and get() throws NoSuchElementException.
     */
    public ByteArray getAttribute(final ConfirmedEventReportObjectKey objectKey, final MdcPartObj mdcPartObj) {
        return Optional.ofNullable(mdcObjectMap.get(objectKey)).map(mdcObject -> mdcObject.getAttribute(mdcPartObj)).get();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        final ConfirmedEventReport that = (ConfirmedEventReport) o;
        // Runs after NDEFFile's own comparison and checks every parsed field plus both
        // collections; hashCode covers the same set, so the two stay consistent.
        return octetString == that.octetString && invokeId == that.invokeId && eventTime == that.eventTime && eventType == that.eventType && eventInfoLength == that.eventInfoLength && configReportId == that.configReportId && configObjectListCount == that.configObjectListCount && configObjectListLength == that.configObjectListLength && Objects.equals(choice, that.choice) && objectHandle == that.objectHandle && Objects.equals(mdcObjectList, that.mdcObjectList) && Objects.equals(mdcObjectMap, that.mdcObjectMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), choice, octetString, invokeId, objectHandle, eventTime, eventType, eventInfoLength, configReportId, configObjectListCount, configObjectListLength, mdcObjectList, mdcObjectMap);
    }

    private ConfirmedEventReport setChoice(Choice choice) {
        this.choice = choice;
        return this;
    }

    private ConfirmedEventReport setConfigObjectListCount(int configObjectListCount) {
        this.configObjectListCount = configObjectListCount;
        return this;
    }

    private ConfirmedEventReport setConfigObjectListLength(int configObjectListLength) {
        this.configObjectListLength = configObjectListLength;
        return this;
    }

    private ConfirmedEventReport setConfigReportId(int configReportId) {
        this.configReportId = configReportId;
        return this;
    }

    private ConfirmedEventReport setEventInfoLength(int eventInfoLength) {
        this.eventInfoLength = eventInfoLength;
        return this;
    }

    private ConfirmedEventReport setEventTime(int eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    private ConfirmedEventReport setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    private ConfirmedEventReport setInvokeId(int invokeId) {
        this.invokeId = invokeId;
        return this;
    }

    private ConfirmedEventReport setObjectHandle(PartitionNomenclature objectHandle) {
        this.objectHandle = objectHandle;
        return this;
    }

    private ConfirmedEventReport setOctetString(int octetString) {
        this.octetString = octetString;
        return this;
    }
}
