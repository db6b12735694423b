package com.pelbera.digitalhealth.novopen.sdk.manager;

/**
 * The registered pens could not be read or written.
 */
class StoreException extends Exception {

    StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
