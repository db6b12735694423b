/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): one glucose record as the
 * sensor reports it (minutes since sensor start, mg/dL, status 0 = good, 2 = sensor error).
 */
package com.microtechmd.blecomm.parser;

public class AidexXHistoryEntity {
    public final int timeOffset;
    public final int glucose;
    public final int status;
    public final int quality;
    public final int isValid;

    public AidexXHistoryEntity(int timeOffset, int glucose, int status, int quality, int isValid) {
        this.timeOffset = timeOffset;
        this.glucose = glucose;
        this.status = status;
        this.quality = quality;
        this.isValid = isValid;
    }
}
