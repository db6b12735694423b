/*
 * Calibration record holding reference glucose, cf, offset, valid and index fields, plus the
 * inherited time and upload fields.
 */
package com.talmeria.xlib.entity

class CalibrateEntity : BaseEventEntity() {
    var calibrationId: String? = null
    var deviceSn: String? = null
    var sensorId: String? = null
    var referenceGlucose: Int = 0
    var cf: Float = 0f
    var offset: Float = 0f
    var valid: Int = 0
    var index: Int = 0
    var timeOffset: Int = 0
    var other: String? = null
    var data: String? = null
}
