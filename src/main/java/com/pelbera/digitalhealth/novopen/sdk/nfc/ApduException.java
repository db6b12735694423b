package com.pelbera.digitalhealth.novopen.sdk.nfc;

/**
 * A command APDU that the pen refused or answered with a status word other than 90 00.
 */
public class ApduException extends Exception {

    public ApduException(String message, Throwable cause) {
        super(message, cause);
    }
}
