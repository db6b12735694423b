package com.talmeria.xlib.ble

/**
 * Told when the link to the transmitter fails or drops.
 */
interface CommunicationAbnormalListener {
    fun onAbnormal()
}
