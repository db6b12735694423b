package com.talmeria.xlib.ble.device

/**
 * Told each time new glucose history of the transmitter is stored.
 */
interface OnDataChangeListener {
    fun onDataChange()
}
