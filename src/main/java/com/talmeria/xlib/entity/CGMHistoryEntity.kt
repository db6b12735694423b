/*
 * Holds one CGM reading on top of the shared event fields: sensor and device ids, device time and
 * offset, glucose, smoothed and raw values, validity flags and upload states. Setting deviceTime
 * also updates the event time, and updateRecordUUID derives a record id from sensorId and
 * timeOffset.
 */
package com.talmeria.xlib.entity

import com.talmeria.xlib.util.EncryptUtils
import java.util.Date

class CGMHistoryEntity : BaseEventEntity() {

    var frontRecordId: String? = null//第一次产生CGM记录的id
    var cgmRecordId: String? = null//CGM不同状态的记录id
    var sensorId: String? = null
    var deviceSn: String? = null
    var deviceTime: Date? = null
        set(value) {
            field = value
            // Every new value, null included, is also passed to setEventTime.
            setEventTime(value)
        }
    var timeOffset: Int = 0
    var quality: Int = 0
    var glucoseIsValid: Int = 0
    var rawIsValid: Int? = null//蓝牙广播的原始电流的值是否可信, 1可信，0不可信
    var glucose: Int? = null
    var smooth: Float? = null
    var rawOne: Float? = null
    var rawTwo: Float? = null
    var rawVc: Float? = null
    var status: Int = 0
    var data: String? = null
    var eventWarning: Int = 0
    var other: String? = null
    var briefUploadState: Int = 0
    var rawUploadState: Int = 0
    var smoothState: Int = 0
    var deviceStatus: Int? = 0
        get() = field ?: 0

    /**
     * The MD5 is taken over sensorId followed by timeOffset, so the same pair always gives the
     * same id; for example "A1" with offset 5 hashes "A15". A null sensorId is appended as the
     * text "null".
     */
    fun updateRecordUUID(): String {
        val buffer = StringBuffer()
        buffer.append(sensorId).append(timeOffset)
        return EncryptUtils.md5(buffer.toString())
    }

    override fun toString(): String {
        return "timeOffset=${timeOffset}"
    }

    /**
     * True only when glucoseIsValid is 1 and status is 0.
     */
    fun isGlucoseIsValid(): Boolean {
        return glucoseIsValid == 1 && status == 0
    }

    var autoIncrementColumn: Long? = 0
}
