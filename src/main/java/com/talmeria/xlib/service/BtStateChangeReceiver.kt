/*
 * Once registered, listens for Bluetooth adapter state changes and forwards each intent to
 * Throttle.emit with 500 and 2, wrapped in a StateChangeAction.
 */
package com.talmeria.xlib.service

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talmeria.xlib.util.Throttle

class BtStateChangeReceiver : BroadcastReceiver() {


    override fun onReceive(context: Context?, intent: Intent?) {
        Throttle.instance().emit(500, 2, StateChangeAction(intent = intent))
    }

    fun register(context: Context?) {
        val filter = IntentFilter().apply {
            // The filter holds only this action, and a null context makes registration a no-op.
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        context?.registerReceiver(this, filter)
    }

    fun unregister(context: Context?) {
        // Android throws if this receiver is not registered on that context, so call it only after
        // register.
        context?.unregisterReceiver(this)
    }

}
