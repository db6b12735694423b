/*
 * Disconnects the default transmitter when connected, otherwise stops scanning, then clears the
 * manager; without a default transmitter nothing happens.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.device.TransmitterManager

suspend fun stopAndClear() {
    TransmitterManager.instance().default?.apply {
        if (AidexBleAdapter.getInstance()?.isConnectState == true) {
            controller?.disconnect()
        } else {
            AidexBleAdapter.getInstance()?.stopBtScan(false)
        }
        TransmitterManager.instance().clear()
    }
}
