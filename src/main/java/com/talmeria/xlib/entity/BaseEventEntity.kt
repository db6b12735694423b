package com.talmeria.xlib.entity

import com.talmeria.xlib.util.formatWithoutZone
import java.util.Date
import java.util.TimeZone

/**
 * Time and upload fields shared by the stored records; timestamp is epoch milliseconds and
 * appTimeZone a zone ID.
 */
open class BaseEventEntity {
    var idx: Long? = null
    var timestamp: Long? = null
    var appTime: String? = null
    var appCreateTime: String? = null
    var appTimeZone: String = ""
    var dstOffset: String? = null
    var uploadState: Int = 0

    /**
     * Daylight-saving offset in minutes that the device's zone applies now, e.g. "60" in summer
     * time and "0" otherwise.
     */
    fun calDstOffset(): String {
        val zone = TimeZone.getDefault()
        return (if (zone.inDaylightTime(Date())) zone.dstSavings / 60000 else 0).toString()
    }

    /**
     * Dates the record at this time in the device's zone: app time, zone, DST offset and timestamp.
     */
    fun setEventTime(time: Date?) {
        appTime = time?.formatWithoutZone()
        appTimeZone = TimeZone.getDefault().id
        dstOffset = calDstOffset()
        timestamp = time?.time
    }
}

/**
 * Whole seconds, rounded down: 1_500 ms gives 1.
 */
fun Long.millisToIntSeconds(): Int = (this / 1000).toInt()
