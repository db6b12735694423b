package com.lifesense.ble.bean.constant;

/**
 * Stand-in for the BLE device SDK's kinds of data packet.
 */
public enum PacketProfile {
    MEASURE_DATA
}
