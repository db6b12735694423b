package com.pelbera.digitalhealth.novopen.sdk;

/**
 * The phone's time that a pen's clock is set against.
 */
public interface TimeNowProvider {
    long getCurrentUtcMillis();
}
