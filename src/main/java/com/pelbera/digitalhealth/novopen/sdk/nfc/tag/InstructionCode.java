package com.pelbera.digitalhealth.novopen.sdk.nfc.tag;

/**
 * The ISO/IEC 7816-4 instructions an NFC Forum Type 4 Tag answers.
 */
public enum InstructionCode {
    SELECT(0xA4),
    READ_BINARY(0xB0),
    UPDATE_BINARY(0xD6);

    private final int code;

    InstructionCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
