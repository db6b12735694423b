/*
 * When the observed lifecycle is destroyed, this clears the discover listener on the BLE adapter
 * singleton; nothing happens if no adapter instance exists.
 */
package com.talmeria.xlib

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.talmeria.xlib.ble.AidexBleAdapter

internal class DeviceDiscoverLifecycleObserver : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        AidexBleAdapter.getInstance()?.setOnDeviceDiscover(null)
    }

}
