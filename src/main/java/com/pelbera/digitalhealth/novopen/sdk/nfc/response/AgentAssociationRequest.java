/*
 * Parses an association request received from the agent. The NDEF superclass is built from the raw
 * bytes first, then parse slices the PHD data portion at fixed offsets into fourteen ByteArray
 * fields through chained private setters. The fields are set only during construction. Afterwards
 * they are read through public getters that return the stored slices as they are; no field is
 * decoded into a number or checked against expected values.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;

/**
 * This is the association request from the agent
 */
public class AgentAssociationRequest extends NDEFFile {

    /**
     * Each field holds one slice of the PHD data. Together they cover the range 4 to 54 with no
     * gaps, and the bytes before offset 4 are not kept.
     */
    private ByteArray assocVersion;
    private ByteArray dataProtocolListCountAndLength;
    private ByteArray dataProtocolId;
    private ByteArray dataProtocolInfoLength;
    private ByteArray protocolVersion;
    private ByteArray encodingRules;
    private ByteArray nomenclatureVersion;
    private ByteArray functionalUnits;
    private ByteArray systemType;
    private ByteArray systemIdLength;
    /**
     * Always the range 36 to 44, whatever value the preceding length field holds.
     */
    private ByteArray systemIdBytes;
    private ByteArray devConfigId;
    private ByteArray dataRequestMode;
    private ByteArray optionListCountAndLength;

    public AgentAssociationRequest(ByteArray ndefRawBytes) {
        // The superclass constructor has to run first, because parse reads the PHD data through
        // getPhdData.
        super(ndefRawBytes);
        parse();
    }

    private void parse() {
        // Offsets are absolute within the PHD data, so the data must extend to offset 54. Every
        // slice after the system ID is read at the same offset, whatever the system ID length
        // field says.
        ByteArray byteArray = getPhdData();
        // Consecutive ranges share their boundary: the association version ends at 8 where the
        // protocol list slice starts, which ends at 12 where the data protocol ID starts.
        setAssocVersion(byteArray.copyOfRange(4, 8))
                .setDataProtocolListCountAndLength(byteArray.copyOfRange(8, 12))
                .setDataProtocolId(byteArray.copyOfRange(12, 14))
                .setDataProtocolInfoLength(byteArray.copyOfRange(14, 16))

                .setProtocolVersion(byteArray.copyOfRange(16, 20))
                .setEncodingRules(byteArray.copyOfRange(20, 22))
                .setNomenclatureVersion(byteArray.copyOfRange(22, 26))
                .setFunctionalUnits(byteArray.copyOfRange(26, 30))
                .setSystemType(byteArray.copyOfRange(30, 34))
                .setSystemIdLength(byteArray.copyOfRange(34, 36))
                .setSystemIdBytes(byteArray.copyOfRange(36, 44))
                .setDevConfigId(byteArray.copyOfRange(44, 46))
                .setDataRequestMode(byteArray.copyOfRange(46, 50))
                .setOptionListCountAndLength(byteArray.copyOfRange(50, 54));
    }

    /**
     * Each private setter stores one slice and returns this, so parse can chain all fourteen calls
     * in field order.
     */
    private AgentAssociationRequest setAssocVersion(ByteArray assocVersion) {
        this.assocVersion = assocVersion;
        return this;
    }

    private AgentAssociationRequest setDataProtocolId(ByteArray dataProtocolId) {
        this.dataProtocolId = dataProtocolId;
        return this;
    }

    private AgentAssociationRequest setDataProtocolInfoLength(ByteArray dataProtocolInfoLength) {
        this.dataProtocolInfoLength = dataProtocolInfoLength;
        return this;
    }

    private AgentAssociationRequest setDataProtocolListCountAndLength(ByteArray dataProtocolListCountAndLength) {
        this.dataProtocolListCountAndLength = dataProtocolListCountAndLength;
        return this;
    }

    private AgentAssociationRequest setDataRequestMode(ByteArray dataRequestMode) {
        this.dataRequestMode = dataRequestMode;
        return this;
    }

    private AgentAssociationRequest setDevConfigId(ByteArray devConfigId) {
        this.devConfigId = devConfigId;
        return this;
    }

    private AgentAssociationRequest setEncodingRules(ByteArray encodingRules) {
        this.encodingRules = encodingRules;
        return this;
    }

    private AgentAssociationRequest setFunctionalUnits(ByteArray functionalUnits) {
        this.functionalUnits = functionalUnits;
        return this;
    }

    private AgentAssociationRequest setNomenclatureVersion(ByteArray nomenclatureVersion) {
        this.nomenclatureVersion = nomenclatureVersion;
        return this;
    }

    private AgentAssociationRequest setOptionListCountAndLength(ByteArray optionListCountAndLength) {
        this.optionListCountAndLength = optionListCountAndLength;
        return this;
    }

    private AgentAssociationRequest setProtocolVersion(ByteArray protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    private AgentAssociationRequest setSystemIdBytes(ByteArray systemIdBytes) {
        this.systemIdBytes = systemIdBytes;
        return this;
    }

    private AgentAssociationRequest setSystemIdLength(ByteArray systemIdLength) {
        this.systemIdLength = systemIdLength;
        return this;
    }

    private AgentAssociationRequest setSystemType(ByteArray systemType) {
        this.systemType = systemType;
        return this;
    }

    /**
     * The getters expose the slices exactly as parse stored them; callers receive ByteArray
     * values, not decoded numbers.
     */
    public ByteArray getAssocVersion() {
        return assocVersion;
    }

    public ByteArray getDataProtocolId() {
        return dataProtocolId;
    }

    public ByteArray getDataProtocolInfoLength() {
        return dataProtocolInfoLength;
    }

    public ByteArray getDataProtocolListCountAndLength() {
        return dataProtocolListCountAndLength;
    }

    public ByteArray getDataRequestMode() {
        return dataRequestMode;
    }

    public ByteArray getDevConfigId() {
        return devConfigId;
    }

    public ByteArray getEncodingRules() {
        return encodingRules;
    }

    public ByteArray getFunctionalUnits() {
        return functionalUnits;
    }

    public ByteArray getNomenclatureVersion() {
        return nomenclatureVersion;
    }

    /**
     * The last parsed slice, range 50 to 54; any bytes after it are not read by this class.
     */
    public ByteArray getOptionListCountAndLength() {
        return optionListCountAndLength;
    }

    public ByteArray getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Its size comes from the fixed range 36 to 44, not from the value returned by
     * getSystemIdLength.
     */
    public ByteArray getSystemIdBytes() {
        return systemIdBytes;
    }

    public ByteArray getSystemIdLength() {
        return systemIdLength;
    }

    public ByteArray getSystemType() {
        return systemType;
    }

}
