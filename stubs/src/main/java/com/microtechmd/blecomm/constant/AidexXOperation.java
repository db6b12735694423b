/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): the operation numbers that
 * BleMessage carries. 2 and 6 (service discovery, bonding) are steps this stand-in doesn't report.
 */
package com.microtechmd.blecomm.constant;

public final class AidexXOperation {
    public static final int CONNECT = 1;
    public static final int DISCONNECT = 3;
    public static final int PAIR = 4;
    public static final int UNPAIR = 5;
    public static final int DELETE_BOND = 7;
    public static final int BT_NAME_SN_CHECK = 8;
    public static final int GET_START_TIME = 9;
    public static final int NEW_SENSOR = 10;
    public static final int SET_CALIBRATION = 11;
    public static final int GET_HISTORIES = 12;
    public static final int GET_HISTORIES_RAW = 13;

    private AidexXOperation() {
    }
}
