package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

/**
 * Codes of the object partition (MDC_PART_OBJ) of IEEE 11073-20601: object classes and attribute
 * ids. Codes without a constant read as UNKNOWN.
 */
public enum MdcPartObj {
	UNKNOWN(-1),
	MDC_MOC_VMO_METRIC_NU(6),
	MDC_MOC_VMO_PMSTORE(61),
	MDC_ATTR_ID_INSTNO(2338),
	MDC_ATTR_ID_MODEL(2344),
	MDC_ATTR_ID_PROD_SPECN(2349),
	MDC_ATTR_METRIC_STORE_CAPAC_CNT(2369),
	MDC_ATTR_METRIC_STORE_USAGE_CNT(2372),
	MDC_ATTR_SEG_USAGE_CNT(2427),
	MDC_ATTR_TIME_REL(2447),
	MDC_ATTR_UNIT_CODE(2454),
	MDC_ATTR_PM_SEG_LABEL_STRING(2648);

	private final int code;

	MdcPartObj(int code) {
		this.code = code;
	}

	public static MdcPartObj fromCode(int code) {
		for (var part : values()) {
			if (part.code == code) {
				return part;
			}
		}
		return UNKNOWN;
	}
}
