package com.lifesense.ble.bean.constant;

/**
 * Stand-in for the BLE device SDK's connection states of a device.
 */
public enum DeviceConnectState {
    CONNECTED_SUCCESS, DISCONNECTED
}
