/*
 * Holds at most one bond-state receiver at a time. Registering first unregisters any earlier
 * receiver, so repeated calls never stack receivers on the context. Unregistering also clears the
 * field, so a second unregister call does nothing.
 */
package com.talmeria.xlib.ble.operation.pair

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talmeria.xlib.util.LogUtil

/**
 * Logs the system's bond state changes while a pairing runs.
 */
object PairUtil {
    private var bondStateReceiver: BroadcastReceiver? = null

    fun registerBondStateChangeReceiver(context: Context) {
        unregisterBondStateChangeReceiver(context)
        bondStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The logged state is -1 when the intent or its bond-state extra is missing.
                LogUtil.eAiDEX("Bond state -> ${intent?.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)}")
            }
        }.also { context.registerReceiver(it, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) }
    }

    fun unregisterBondStateChangeReceiver(context: Context) {
        bondStateReceiver?.let { context.unregisterReceiver(it) }
        bondStateReceiver = null
    }
}
