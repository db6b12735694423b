/*
 * Reloads the transmitter manager's transmitter; UnpairCallback launches it after a successful
 * unpair.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.device.TransmitterManager

suspend fun loadTransmitterOnUnpair() {
    TransmitterManager.instance().loadTransmitter()
}
