package com.talmeria.xlib.service

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.talmeria.xlib.ble.AidexBleAdapter

/**
 * Scans again when Bluetooth comes on; drops the link state and the scan when it goes off.
 */
class StateChangeAction(private val intent: Intent?) : () -> Unit {
    override fun invoke() {
        when (intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
            BluetoothAdapter.STATE_ON -> AidexBleAdapter.getInstance()?.startBtScan(true)
            BluetoothAdapter.STATE_OFF -> AidexBleAdapter.getInstance()?.run {
                isConnectState = false
                stopBtScan(true)
            }
        }
    }
}
