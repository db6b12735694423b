package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;

/**
 * The objects of the pen's configuration report, each by its class and handle.
 */
public enum ConfirmedEventReportObjectKey {
    INSULIN_DOSE(MdcPartObj.MDC_MOC_VMO_METRIC_NU, PartitionNomenclature.INSULIN_DOSE),
    PM_STORE(MdcPartObj.MDC_MOC_VMO_PMSTORE, PartitionNomenclature.PM_STORE);

    private final MdcPartObj mdcPartObj;
    private final PartitionNomenclature handle;

    ConfirmedEventReportObjectKey(MdcPartObj mdcPartObj, PartitionNomenclature handle) {
        this.mdcPartObj = mdcPartObj;
        this.handle = handle;
    }

    /**
     * Null for an object the pen is not known to report.
     */
    public static ConfirmedEventReportObjectKey getByPartAndNomenclature(MdcPartObj mdcPartObj, PartitionNomenclature handle) {
        for (var key : values()) {
            if (key.mdcPartObj == mdcPartObj && key.handle == handle) {
                return key;
            }
        }
        return null;
    }
}
