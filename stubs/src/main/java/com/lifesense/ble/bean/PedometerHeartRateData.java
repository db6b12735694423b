package com.lifesense.ble.bean;

import java.util.List;

/**
 * Stand-in for the BLE device SDK's heart rate record: type 1 is measured during a run, other
 * types at rest.
 */
public class PedometerHeartRateData {
    private int type;
    private String measureTime;
    private List<Integer> heartRates;

    public PedometerHeartRateData(int type, String measureTime, List<Integer> heartRates) {
        this.type = type;
        this.measureTime = measureTime;
        this.heartRates = heartRates;
    }

    public int getType() {
        return type;
    }

    public String getMeasureTime() {
        return measureTime;
    }

    public List<Integer> getHeartRates() {
        return heartRates;
    }
}
