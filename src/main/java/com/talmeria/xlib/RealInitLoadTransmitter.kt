/*
 * A suspending wrapper that loads the transmitter through the TransmitterManager singleton.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.device.TransmitterManager

internal suspend fun realInitLoadTransmitter(){
    TransmitterManager.instance().loadTransmitter()
}
