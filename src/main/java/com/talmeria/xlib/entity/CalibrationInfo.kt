/*
 * Pairs a calibration value with when it applies: either an integer with a time offset, or a float
 * with a time. Fields the chosen constructor skips keep their defaults.
 */
package com.talmeria.xlib.entity

class CalibrationInfo {
    var intValue: Int = 0
    var floatValue: Float? = 0f
    var timeOffset: Int = 0
    var time: Long = 0

    constructor(intValue: Int, timeOffset: Int) {
        this.intValue = intValue
        this.timeOffset = timeOffset
    }

    constructor(floatValue: Float?, time: Long) {
        this.floatValue = floatValue
        this.time = time
    }
}
