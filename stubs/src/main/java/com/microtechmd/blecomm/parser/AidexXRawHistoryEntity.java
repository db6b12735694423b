/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): the raw currents behind one
 * glucose record.
 */
package com.microtechmd.blecomm.parser;

public class AidexXRawHistoryEntity {
    public final int timeOffset;
    public final float i1;
    public final float i2;
    public final float vc;
    public final int isValid;

    public AidexXRawHistoryEntity(int timeOffset, float i1, float i2, float vc, int isValid) {
        this.timeOffset = timeOffset;
        this.i1 = i1;
        this.i2 = i2;
        this.vc = vc;
        this.isValid = isValid;
    }
}
