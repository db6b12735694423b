package com.lifesense.ble.bean;

/**
 * Stand-in for the BLE device SDK's running state record, sent while a run goes on.
 */
public class PedometerRunningStatus {
    private String measureTime;
    private int status;

    public PedometerRunningStatus(String measureTime, int status) {
        this.measureTime = measureTime;
        this.status = status;
    }
}
