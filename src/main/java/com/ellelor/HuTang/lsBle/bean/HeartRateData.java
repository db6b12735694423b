package com.ellelor.HuTang.lsBle.bean;

import com.lifesense.ble.bean.PedometerHeartRateData;

import java.util.List;

/**
 * 静态心率数据: the measure time and heart rates of the pedometer's data, sent to JS as JSON.
 */
public class HeartRateData {
    private String measureTime;
    private List<Integer> heartRates;

    public HeartRateData(PedometerHeartRateData data) {
        this.measureTime = data.getMeasureTime();
        this.heartRates = data.getHeartRates();
    }
}
