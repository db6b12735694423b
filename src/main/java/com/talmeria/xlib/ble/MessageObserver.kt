/*
 * Contract for receivers of BleMessage objects through onMessage.
 */
package com.talmeria.xlib.ble

import com.microtechmd.blecomm.entity.BleMessage

interface MessageObserver {
    fun onMessage(message: BleMessage)
}
