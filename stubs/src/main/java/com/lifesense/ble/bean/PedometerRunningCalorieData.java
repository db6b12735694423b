package com.lifesense.ble.bean;

/**
 * Stand-in for the BLE device SDK's calories record of a run.
 */
public class PedometerRunningCalorieData {
    private String measureTime;
    private float calories;

    public PedometerRunningCalorieData(String measureTime, float calories) {
        this.measureTime = measureTime;
        this.calories = calories;
    }
}
