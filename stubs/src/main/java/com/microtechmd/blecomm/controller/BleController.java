/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): scanning and the link to one
 * sensor. Sensors are the ones a test put in range (SimulatedSensor); every reply
 * reaches the message callback on the main thread, as a BLE stack's callbacks would arrive later.
 */
package com.microtechmd.blecomm.controller;

import android.os.Handler;
import android.os.Looper;

import com.microtechmd.blecomm.SimulatedSensor;
import com.microtechmd.blecomm.constant.AidexXOperation;
import com.microtechmd.blecomm.entity.BleMessage;

public class BleController {

    public interface MessageCallback {
        void onMessage(BleMessage message);
    }

    public interface DiscoverCallback {
        void onDiscover(BleControllerInfo info);
    }

    private static DiscoverCallback discoverCallback;

    protected String sn;
    protected String name;
    protected String mac;
    private MessageCallback messageCallback;

    /** Reports every sensor in range now, and each one put in range while the scan runs. */
    public static void startScan(DiscoverCallback callback) {
        discoverCallback = callback;
        for (SimulatedSensor sensor : SimulatedSensor.all()) {
            discovered(sensor);
        }
    }

    public static void stopScan() {
        discoverCallback = null;
    }

    public static void discovered(SimulatedSensor sensor) {
        DiscoverCallback callback = discoverCallback;
        if (callback != null) {
            BleControllerInfo info = new BleControllerInfo(4, sensor.mac, sensor.name, sensor.sn, -60,
                    sensor.advertisement());
            post(() -> callback.onDiscover(info));
        }
    }

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMessageCallback(MessageCallback callback) {
        messageCallback = callback;
    }

    public void connect() {
        SimulatedSensor sensor = SimulatedSensor.find(sn);
        boolean ok = sensor != null && sensor.inRange();
        if (ok) {
            sensor.connected = true;
        }
        reply(AidexXOperation.CONNECT, ok, new byte[0], ok ? 1 : 3);
    }

    public void disconnect() {
        SimulatedSensor sensor = SimulatedSensor.find(sn);
        if (sensor != null && sensor.connected) {
            sensor.connected = false;
            reply(AidexXOperation.DISCONNECT, true, new byte[0], 1);
        }
    }

    protected void reply(int operation, boolean success, byte[] data, int resCode) {
        BleMessage message = new BleMessage(operation, success, data, resCode);
        post(() -> {
            MessageCallback callback = messageCallback;
            if (callback != null) {
                callback.onMessage(message);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
