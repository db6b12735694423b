package com.talmeria.xlib.ble.ota

/**
 * What an OTA check sends about the running sensor.
 */
class OtaInfo {
    var sensorId: String? = null
}
