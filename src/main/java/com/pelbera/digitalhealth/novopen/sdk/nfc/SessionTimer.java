package com.pelbera.digitalhealth.novopen.sdk.nfc;

/**
 * Monotonic clock that times an association.
 */
public interface SessionTimer {
    long getElapsedRealtime();
}
