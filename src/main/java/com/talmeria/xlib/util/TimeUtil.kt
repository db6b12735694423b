/*
 * Date and duration helpers: rounding milliseconds to minutes or hours, formatting dates, and
 * parsing timestamp strings in a given time zone.
 */
package com.talmeria.xlib.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Long.millisToMinutes(): Int {
    // Rounds half up, so 90 000 ms (1.5 minutes) gives 2 and 89 999 ms gives 1.
    return BigDecimal(this).divide(BigDecimal(1000 * 60), RoundingMode.HALF_UP).toInt()
}

const val DATE_FORMAT_YMDHM = "yyyy/MM/dd HH:mm"

fun Date.date2ymdhm(pattern: String = DATE_FORMAT_YMDHM): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).format(this)
}

fun String.toDate(timeZone: String?): Date? {
    return try {
        val sdf = SimpleDateFormat(DATE_FORMAT_YMDHMS, Locale.ENGLISH)
        // A null zone keeps the device's default time zone.
        if (timeZone != null) sdf.timeZone = TimeZone.getTimeZone(timeZone)
        sdf.parse(this)
    } catch (e: Exception) {
        LogUtil.eAiDEX("String.toDate -> " + e.stackTraceToString())
        null
    }
}

fun Int.toHistoryDate(sensorStartTime: Date): Date {
    // The receiver counts minutes from sensor start, so 5 gives a date 300 000 ms after
    // sensorStartTime.
    return Date(sensorStartTime.time + this * 60 * 1000)
}

fun Long.millisToHours(roundingMode: RoundingMode): Int {
    return BigDecimal(this).divide(BigDecimal(1000 * 60 * 60), roundingMode).toInt()
}

fun calculateTimestamp(yyyyMMddHHmmss: String, timeZone: String, useDaylightTime: Boolean): Long? {
    val sdf = SimpleDateFormat(DATE_FORMAT_YMDHMS, Locale.ENGLISH)
    sdf.timeZone = TimeZone.getTimeZone(timeZone)
    // Unlike toDate, a parse failure here throws rather than returning null.
    val date = sdf.parse(yyyyMMddHHmmss)
    return date?.time
}
