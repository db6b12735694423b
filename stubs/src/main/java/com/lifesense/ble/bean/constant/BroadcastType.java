package com.lifesense.ble.bean.constant;

/**
 * Stand-in for the BLE device SDK's broadcast kinds a search listens for.
 */
public enum BroadcastType {
    ALL
}
