package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

/**
 * Object handles of the pen's configuration: the MDS (always 0), the insulin dose metric and the
 * PM-store holding the dose log. Other handles read as Unspecified.
 */
public enum PartitionNomenclature {
	Unspecified(-1),
	MDS(0x0000),
	INSULIN_DOSE(0x0001),
	PM_STORE(0x0100);

	private final int code;

	PartitionNomenclature(int code) {
		this.code = code;
	}

	public static PartitionNomenclature fromCode(int code) {
		for (var handle : values()) {
			if (handle.code == code) {
				return handle;
			}
		}
		return Unspecified;
	}

	public int getCode() {
		return code;
	}
}
