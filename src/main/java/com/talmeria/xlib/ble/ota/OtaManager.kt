package com.talmeria.xlib.ble.ota

/**
 * Keeps the running sensor's OTA information for the firmware checks.
 */
class OtaManager private constructor() {
    companion object {
        private val manager = OtaManager()

        fun instance(): OtaManager = manager
    }

    var otaInfo: OtaInfo? = null
        private set

    fun updateOtaInfo(info: OtaInfo) {
        otaInfo = info
    }
}
