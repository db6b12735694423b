package com.lifesense.ble.bean;

/**
 * Stand-in for the BLE device SDK's sleep record.
 */
public class PedometerSleepData {
    private String measureTime;
    private int status;

    public PedometerSleepData(String measureTime, int status) {
        this.measureTime = measureTime;
        this.status = status;
    }
}
