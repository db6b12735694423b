/*
 * Passes a block to Throttle.emit with 3000 and 1. When the AidexBleAdapter instance exists and is
 * not connected, the block logs a message and calls executeStopScan.
 */
package com.talmeria.xlib.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.Throttle

class TimeChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Throttle.instance().emit(3000, 1) {
            LogUtil.eAiDEX("System time modified, restart ble scan")
            AidexBleAdapter.getInstance()?.let {
                if (!it.isConnectState) {
                    // Nothing happens while connected.
                    AidexBleAdapter.getInstance()?.executeStopScan()
                }
            }
        }
    }
}
