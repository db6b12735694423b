/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): what a scan found, with the
 * advertisement's payload (the latest histories) in params.
 */
package com.microtechmd.blecomm.controller;

public class BleControllerInfo {
    private final int type;
    private final String address;
    private final String name;
    private final String sn;
    private final int rssi;
    private final byte[] params;

    public BleControllerInfo(int type, String address, String name, String sn, int rssi, byte[] params) {
        this.type = type;
        this.address = address;
        this.name = name;
        this.sn = sn;
        this.rssi = rssi;
        this.params = params;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getSn() {
        return sn;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getParams() {
        return params;
    }
}
