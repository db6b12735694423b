/*
 * Holds a device's address, name and kind, all fixed when it is constructed.
 */
package com.lifesense.ble.bean;

import com.lifesense.ble.bean.constant.DeviceType;

/**
 * Stand-in for the BLE device SDK's device description.
 */
public class LsDeviceInfo {
    private String macAddress;
    private String deviceName;
    private DeviceType deviceType;

    public LsDeviceInfo(String macAddress, String deviceName, DeviceType deviceType) {
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
