/*
 * Answers configuration queries by looking values up in the two responses read during association.
 * Nothing is cached, so every getter goes back to the stored responses on each call. The store
 * counts come from the PM-store object's attributes in the configuration report, and the unit
 * comes from the insulin dose object's attributes; each is turned into an int with asBigEndian.
 * The software revision and clock come from the MDS attribute response. toString calls every
 * getter, so it relies on both responses carrying all of these attributes.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.NovoPenConfiguration;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReportObjectKey;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.MDSAttributeResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;

import java.util.Objects;

/**
 * The pen's configuration as read at association: its configuration report (PM-store counts,
 * dose unit) and its MDS attributes (firmware, clock).
 */
public class NovoPenConfigurationImpl implements NovoPenConfiguration {
    public static final long serialVersionUID = 1L;

    /**
     * Configuration report whose objects are addressed by ConfirmedEventReportObjectKey and an
     * attribute id.
     */
    private final ConfirmedEventReport confirmedEventReport;
    /**
     * MDS attribute response that supplies the product specification and the clock value.
     */
    private final MDSAttributeResponse mdsAttributeResponse;

    public NovoPenConfigurationImpl(ConfirmedEventReport confirmedEventReport, MDSAttributeResponse mdsAttributeResponse) {
        this.confirmedEventReport = confirmedEventReport;
        this.mdsAttributeResponse = mdsAttributeResponse;
    }

    /**
     * Null when the product specification has no software revision.
     */
    public String getSoftwareRevision() {
        return mdsAttributeResponse.getAttributes().getProductSpecification().getSoftwareRevision();
    }

    /**
     * Seconds since the pen's clock started.
     */
    public int getRtc() {
        return mdsAttributeResponse.getRtc();
    }

    @Override
    public int getStoreCapacityCount() {
        // Looked up under object key PM_STORE with the capacity count attribute id, then converted
        // with asBigEndian.
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.PM_STORE, MdcPartObj.MDC_ATTR_METRIC_STORE_CAPAC_CNT).asBigEndian();
    }

    @Override
    public int getStoreUsageCount() {
        // Read the same way as the capacity count, from the same PM-store object but under the
        // usage count attribute id.
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.PM_STORE, MdcPartObj.MDC_ATTR_METRIC_STORE_USAGE_CNT).asBigEndian();
    }

    /**
     * The dose metric's unit code, e.g. 5472 (MDC_DIM_INTL_UNIT) for international units.
     */
    @Override
    public int getUnitOfMeasure() {
        // Comes from the insulin dose object rather than the PM-store, under the unit code
        // attribute id.
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.INSULIN_DOSE, MdcPartObj.MDC_ATTR_UNIT_CODE).asBigEndian();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NovoPenConfigurationImpl that = (NovoPenConfigurationImpl) o;
        // Equality is by the two underlying responses, not by the values derived from them, so
        // hashCode uses the same two fields.
        return Objects.equals(confirmedEventReport, that.confirmedEventReport) &&
                Objects.equals(mdsAttributeResponse, that.mdsAttributeResponse);
    }

    @Override
    public int hashCode() {
        return Objects.hash(confirmedEventReport, mdsAttributeResponse);
    }

    @Override
    public String toString() {
        return "NovoPenConfigurationImpl{" +
                "softwareRevision=" + getSoftwareRevision() +
                ", rtc=" + getRtc() +
                ", storeCapacityCount=" + getStoreCapacityCount() +
                ", storeUsageCount=" + getStoreUsageCount() +
                ", unitOfMeasure=" + getUnitOfMeasure() +
                '}';
    }
}
