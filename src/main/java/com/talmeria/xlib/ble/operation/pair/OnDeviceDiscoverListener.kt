/*
 * Single-method callback that receives the BLE controller proxy of a discovered device.
 */
package com.talmeria.xlib.ble.operation.pair

import com.microtechmd.blecomm.controller.BleControllerProxy

fun interface OnDeviceDiscoverListener {
    fun onDeviceDiscover(controllerProxy: BleControllerProxy)
}
