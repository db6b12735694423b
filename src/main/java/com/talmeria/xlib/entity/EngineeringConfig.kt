/*
 * Carries a text payload for a device and sensor on top of the shared event fields; toString lists
 * it with the time and upload fields.
 */
package com.talmeria.xlib.entity

class EngineeringConfig : BaseEventEntity() {
    var deviceSn: String? = null
    var data: String? = null
    var sensorId: String? = null

    override fun toString(): String {
        return "CalibrationDataEntity(deviceSn=$deviceSn, data=$data, sensorId=$sensorId, timestamp=$timestamp, appTime=$appTime, appTimeZone=$appTimeZone, dstOffset=$dstOffset, uploadState=$uploadState)"
    }

}
