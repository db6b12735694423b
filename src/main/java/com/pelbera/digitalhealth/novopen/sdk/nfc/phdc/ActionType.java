/*
 * Maps PM-store action codes to constants. fromCode scans every constant and returns UNKNOWN for
 * an unlisted code, never null.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

/**
 * PM-store actions (IEEE 11073-20601 nomenclature).
 */
public enum ActionType {
	MDC_ACT_SEG_GET_INFO(0x0C0D),
	MDC_ACT_SEG_TRIG_XFER(0x0C1C),
	UNKNOWN(-1);

	private final int code;

	ActionType(int code) {
		this.code = code;
	}

	public static ActionType fromCode(int code) {
		for (var type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOWN;
	}

	public int getCode() {
		return code;
	}
}
