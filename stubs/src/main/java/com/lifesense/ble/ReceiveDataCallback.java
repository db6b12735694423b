package com.lifesense.ble;

import com.lifesense.ble.bean.LsDeviceInfo;
import com.lifesense.ble.bean.PedometerData;
import com.lifesense.ble.bean.constant.DeviceConnectState;
import com.lifesense.ble.bean.constant.PacketProfile;

/**
 * Stand-in for the BLE device SDK's data listener of the measure devices.
 */
public interface ReceiveDataCallback {
    void onDeviceConnectStateChange(DeviceConnectState deviceConnectState, String mac);

    void onReceivePedometerMeasureData(Object o, PacketProfile packetProfile, String mac);

    void onReceivePedometerData(PedometerData data);

    void onReceiveDeviceInfo(LsDeviceInfo deviceInfo);
}
