/*
 * Carries calibration data for a device and sensor as a text payload, on top of the shared event
 * fields; toString prints it with the time and upload fields.
 */
package com.talmeria.xlib.entity

class CalibrationDataEntity : BaseEventEntity() {

    var deviceSn: String? = null
    var other: String? = null
    var data: String? = null
    var sensorId: String? = null

    override fun toString(): String {
        return "CalibrationDataEntity(deviceSn=$deviceSn, other=$other, data=$data, sensorId=$sensorId, timestamp=$timestamp, appTime=$appTime, appTimeZone=$appTimeZone, dstOffset=$dstOffset, uploadState=$uploadState)"
    }

}
