package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

/**
 * The APDU choice of IEEE 11073-20601: association request and response, and presentation
 * (data) APDUs.
 */
public enum ApduType {
	AARQ(0xE200),
	AARE(0xE300),
	PRST(0xE700),
	UNKNOWN(-1);

	private final int code;

	ApduType(int code) {
		this.code = code;
	}

	public static ApduType fromCode(int code) {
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
