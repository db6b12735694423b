/*
 * Holds one step record, fixed when constructed; only its two battery figures can be read back.
 */
package com.lifesense.ble.bean;

/**
 * Stand-in for the BLE device SDK's step record of a pedometer.
 */
public class PedometerData {
    private String measureTime;
    private int walkSteps;
    private float battery;
    private int batteryPercent;

    public PedometerData(String measureTime, int walkSteps, float battery, int batteryPercent) {
        this.measureTime = measureTime;
        this.walkSteps = walkSteps;
        this.battery = battery;
        this.batteryPercent = batteryPercent;
    }

    public float getBattery() {
        return battery;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }
}
