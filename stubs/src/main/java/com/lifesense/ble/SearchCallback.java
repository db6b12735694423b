package com.lifesense.ble;

import com.lifesense.ble.bean.LsDeviceInfo;

/**
 * Stand-in for the BLE device SDK's search listener: one call per device found.
 */
public interface SearchCallback {
    void onSearchResults(LsDeviceInfo lsDeviceInfo);
}
