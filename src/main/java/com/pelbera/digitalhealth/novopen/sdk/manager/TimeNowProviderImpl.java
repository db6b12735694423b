package com.pelbera.digitalhealth.novopen.sdk.manager;

import com.pelbera.digitalhealth.novopen.sdk.TimeNowProvider;

/**
 * A fixed instant, taken once for a scan or a synchronization.
 */
class TimeNowProviderImpl implements TimeNowProvider {

    private final long timeNow;

    TimeNowProviderImpl(long timeNow) {
        this.timeNow = timeNow;
    }

    @Override
    public long getCurrentUtcMillis() {
        return timeNow;
    }
}
