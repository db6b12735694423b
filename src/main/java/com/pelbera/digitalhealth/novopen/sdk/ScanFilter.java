package com.pelbera.digitalhealth.novopen.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Which pens a scan accepts, and whether their dose log is read.
 */
public class ScanFilter {

    public final boolean includeDoseLog;
    private final boolean registered;
    /**
     * Null accepts any system id.
     */
    private final List<Long> systemIds;

    private ScanFilter(boolean registered, List<Long> systemIds, boolean includeDoseLog) {
        this.registered = registered;
        this.systemIds = systemIds;
        this.includeDoseLog = includeDoseLog;
    }

    /**
     * Accepts pens that are not registered yet.
     */
    public static ScanFilter withOnlyUnregisteredNovoPensAndDoseLog() {
        return new ScanFilter(false, null, true);
    }

    /**
     * Accepts registered pens with one of these system ids.
     */
    public static ScanFilter withRegisteredNovoPensAndDoseLog(List<Long> systemIds) {
        return new ScanFilter(true, new ArrayList<>(systemIds), true);
    }

    public boolean validateResult(long systemId, boolean registered) {
        return this.registered == registered && (systemIds == null || systemIds.contains(systemId));
    }

    @Override
    public String toString() {
        return "ScanFilter{" +
                "registered=" + registered +
                ", systemIds=" + systemIds +
                ", includeDoseLog=" + includeDoseLog +
                '}';
    }
}
