package com.lifesense.ble.bean.constant;

/**
 * Stand-in for the BLE device SDK's device kinds.
 */
public enum DeviceType {
    PEDOMETER
}
