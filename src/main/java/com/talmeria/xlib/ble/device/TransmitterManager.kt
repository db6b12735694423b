package com.talmeria.xlib.ble.device

/**
 * Holds the paired transmitter (default), reached as default and getDefault().
 */
class TransmitterManager private constructor() {
    companion object {
        private val manager = TransmitterManager()

        fun instance(): TransmitterManager = manager
    }

    @get:JvmName("defaultModel")
    var default: DeviceModel? = null

    fun getDefault(): DeviceModel? = default
}
