/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): one reply of the sensor,
 * as the controllers hand it to their message callback.
 */
package com.microtechmd.blecomm.entity;

public class BleMessage {
    private final int operation;
    private final boolean success;
    private final byte[] data;
    private final int resCode;

    public BleMessage(int operation, boolean success, byte[] data, int resCode) {
        this.operation = operation;
        this.success = success;
        this.data = data;
        this.resCode = resCode;
    }

    public int getOperation() {
        return operation;
    }

    public boolean isSuccess() {
        return success;
    }

    public byte[] getData() {
        return data;
    }

    /** 1 when the sensor accepted the request, 2 when it refused it, 3 when it is not connected. */
    public int getResCode() {
        return resCode;
    }
}
