package com.lifesense.ble;

/**
 * Stand-in for the BLE device SDK's listener of a battery read.
 */
public interface OnDeviceReadListener {
    void onDeviceVoltageValue(byte[] macAddress, int deviceType, float rawVoltage, int percentage);
}
