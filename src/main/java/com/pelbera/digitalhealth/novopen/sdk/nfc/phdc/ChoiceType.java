package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

/**
 * The message choice of a data APDU (IEEE 11073-20601): roiv are invocations, rors their results.
 */
public enum ChoiceType {
	ROIV_CMIP_CONFIRMED_EVENT_REPORT(0x0101),
	ROIV_CMIP_GET(0x0103),
	ROIV_CMIP_CONFIRMED_ACTION(0x0107),
	RORS_CMIP_CONFIRMED_EVENT_REPORT(0x0201),
	RORS_CMIP_GET(0x0203),
	RORS_CMIP_CONFIRMED_ACTION(0x0207),
	UNKNOWN(-1);

	private final int code;

	ChoiceType(int code) {
		this.code = code;
	}

	public static ChoiceType fromCode(int code) {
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
