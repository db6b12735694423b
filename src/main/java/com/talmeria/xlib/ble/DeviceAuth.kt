/*
 * Forwards device authentication to the adapter's deviceAuth, passing serial, name and callback
 * unchanged.
 */
package com.talmeria.xlib.ble

import com.talmeria.xlib.ble.operation.OperationCallback

internal suspend fun runDeviceAuth(adapter: AidexBleAdapter, deviceSN: String, deviceName: String, operationCallback: OperationCallback) {
    adapter.deviceAuth(deviceSN, deviceName, operationCallback)
}
