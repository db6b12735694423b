package com.lifesense.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lifesense.ble.bean.LsDeviceInfo;
import com.lifesense.ble.bean.constant.BroadcastType;
import com.lifesense.ble.bean.constant.DeviceConnectState;
import com.lifesense.ble.bean.constant.DeviceType;
import com.lifesense.ble.bean.constant.ManagerStatus;
import com.lifesense.ble.bean.constant.PacketProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the BLE device SDK's manager. No radio is used: it holds simulated devices in range
 * (added by a test with addSimulatedDevice) and answers from them on the main
 * thread, as the SDK's callbacks would arrive. A search reports each device in range of the wanted
 * types; the receive service connects each measure device in range, then reports its info and the
 * data it holds, once.
 */
public class LsBleManager {
    private static LsBleManager instance;

    private static class Simulated {
        final LsDeviceInfo info;
        final int batteryPercent;
        final List<Object> data;

        Simulated(LsDeviceInfo info, int batteryPercent, List<Object> data) {
            this.info = info;
            this.batteryPercent = batteryPercent;
            this.data = data;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Simulated> inRange = new LinkedHashMap<>();
    private final List<LsDeviceInfo> measureDevices = new ArrayList<>();
    private final Set<String> connected = new HashSet<>();
    private SearchCallback searchCallback;
    private ReceiveDataCallback dataCallback;

    public static synchronized LsBleManager getInstance() {
        if (instance == null) {
            instance = new LsBleManager();
        }
        return instance;
    }

    /** A device comes in range, with its battery and the data it sends once connected. */
    public void addSimulatedDevice(LsDeviceInfo info, int batteryPercent, Object... data) {
        inRange.put(info.getMacAddress(), new Simulated(info, batteryPercent, new ArrayList<>(Arrays.asList(data))));
    }

    /** Forgets the simulated devices and stops everything. */
    public void resetSimulation() {
        inRange.clear();
        measureDevices.clear();
        connected.clear();
        searchCallback = null;
        dataCallback = null;
    }

    /** False when Bluetooth is off. */
    public boolean searchLsDevice(final SearchCallback callback, List<DeviceType> types, BroadcastType broadcastType) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        searchCallback = callback;
        for (final Simulated device : inRange.values()) {
            if (types.contains(device.info.getDeviceType())) {
                handler.post(() -> {
                    if (searchCallback == callback) {
                        callback.onSearchResults(device.info);
                    }
                });
            }
        }
        return true;
    }

    public void stopSearch() {
        searchCallback = null;
    }

    public ManagerStatus getLsBleManagerStatus() {
        return dataCallback != null ? ManagerStatus.DATA_RECEIVE
                : searchCallback != null ? ManagerStatus.DEVICE_SEARCH : ManagerStatus.FREE;
    }

    public DeviceConnectState checkDeviceConnectState(String mac) {
        return connected.contains(mac) ? DeviceConnectState.CONNECTED_SUCCESS : DeviceConnectState.DISCONNECTED;
    }

    public void setMeasureDevice(List<LsDeviceInfo> devices) {
        measureDevices.clear();
        if (devices != null) {
            measureDevices.addAll(devices);
        }
    }

    public void addMeasureDevice(LsDeviceInfo device) {
        measureDevices.add(device);
    }

    public boolean deleteMeasureDevice(String mac) {
        connected.remove(mac);
        return measureDevices.removeIf(device -> device.getMacAddress().equals(mac));
    }

    /** False when there is no measure device. */
    public boolean startDataReceiveService(final ReceiveDataCallback callback) {
        if (measureDevices.isEmpty()) {
            return false;
        }
        dataCallback = callback;
        for (LsDeviceInfo device : measureDevices) {
            final Simulated simulated = inRange.get(device.getMacAddress());
            if (simulated != null) {
                handler.post(() -> {
                    if (dataCallback != callback) {
                        return;
                    }
                    String mac = simulated.info.getMacAddress();
                    if (connected.add(mac)) {
                        callback.onDeviceConnectStateChange(DeviceConnectState.CONNECTED_SUCCESS, mac);
                        callback.onReceiveDeviceInfo(simulated.info);
                    }
                    for (Object data : simulated.data) {
                        callback.onReceivePedometerMeasureData(data, PacketProfile.MEASURE_DATA, mac);
                    }
                    simulated.data.clear();
                });
            }
        }
        return true;
    }

    /** Stops receiving; the devices are disconnected. */
    public void stopDataReceiveService() {
        dataCallback = null;
        connected.clear();
    }

    /** Answers only for a connected device in range. */
    public void readDeviceVoltage(String mac, final OnDeviceReadListener listener) {
        final Simulated simulated = inRange.get(mac);
        if (simulated == null || !connected.contains(mac)) {
            return;
        }
        String[] parts = mac.split(":");
        final byte[] address = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            address[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        // A cell from 3.0 V (empty) to 4.2 V (full).
        handler.post(() -> listener.onDeviceVoltageValue(address, simulated.info.getDeviceType().ordinal(),
                3.0f + 1.2f * simulated.batteryPercent / 100, simulated.batteryPercent));
    }

    public void setLogMessage(String message) {
        Log.d("LsBleManager", message);
    }
}
