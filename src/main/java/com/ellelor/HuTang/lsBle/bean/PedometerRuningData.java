package com.ellelor.HuTang.lsBle.bean;

import com.lifesense.ble.bean.PedometerHeartRateData;
import com.lifesense.ble.bean.PedometerRunningStatus;

/**
 * 运动数据: the running status and the heart rate during the run, sent to JS together as JSON.
 */
public class PedometerRuningData {
    private PedometerRunningStatus pedometerRunningStatus;
    private PedometerHeartRateData pedometerHeartRateData;

    public void setPedometerRunningStatus(PedometerRunningStatus pedometerRunningStatus) {
        this.pedometerRunningStatus = pedometerRunningStatus;
    }

    public void setPedometerHeartRateData(PedometerHeartRateData pedometerHeartRateData) {
        this.pedometerHeartRateData = pedometerHeartRateData;
    }
}
