/*
 * Filters BLE scan results: a controller info whose serial number has exactly 10 characters and
 * whose type is 4 is wrapped in an AidexXController and handed to the listener.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.pair.OnDeviceDiscoverListener
import com.microtechmd.blecomm.controller.AidexXController
import com.microtechmd.blecomm.controller.BleControllerInfo

internal class DeviceDiscoverFilter(
    private val listener: OnDeviceDiscoverListener
) : ((BleControllerInfo) -> Unit) {
    override fun invoke(info: BleControllerInfo) {
        if (info.sn.length == 10 &&
            info.type == 4
        ) {
            val controller = AidexXController.getInstance(info)
            if (info.type == 4) listener.onDeviceDiscover(controller)
        }
    }
}
