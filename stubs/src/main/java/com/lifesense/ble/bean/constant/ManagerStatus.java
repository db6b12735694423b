package com.lifesense.ble.bean.constant;

/**
 * Stand-in for the BLE device SDK's manager states: idle, searching, receiving data.
 */
public enum ManagerStatus {
    FREE, DEVICE_SEARCH, DATA_RECEIVE
}
