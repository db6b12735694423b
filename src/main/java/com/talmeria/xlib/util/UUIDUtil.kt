/*
 * Converts between 16-bit values and UUIDs by writing four hex digits into characters 4 to 7 of a
 * fixed base UUID string, and reads those same digits back out. It also formats dates as
 * yyyy-MM-dd HH:mm:ss, either in the default zone or in a named one.
 */
package com.talmeria.xlib.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

const val DATE_FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss"

const val baseUuid = "00000000-0000-1000-8000-00805F9B34FB"

/**
 * The hex string is left-padded with zeros to four digits and replaces base characters 4 to 7; for
 * example 42 becomes "2A", then "002A", giving 0000002A-0000-1000-8000-00805F9B34FB.
 */
fun Int.toUuid(): UUID {

    var old = Integer.toHexString(this).uppercase()
    if (old.length < 4) {
        old = StringBuilder().apply {
            repeat(4 - old.length) {
                append("0")
            }
        }.append(old).toString()
    }
    return UUID.fromString(baseUuid.replaceRange(4, 8, old))
}


/**
 * Parses characters 4 to 7 of the UUID string as hex, so the UUID built from 42 returns 42.
 */
fun UUID.toIntBigEndian(): Int {
    return Integer.parseInt(this.toString().substring(4,8), 16)
}

/**
 * 将日期格式化为yyyy-MM-dd HH:mm:ss格式
 */
fun Date.formatWithoutZone(): String {
    // No time zone is set, so the formatter uses the JVM default zone.
    val sdf = SimpleDateFormat(DATE_FORMAT_YMDHMS, Locale.ENGLISH)
    return sdf.format(this)
}

/**
 * 将日期格式化为yyyy-MM-dd HH:mm:ss格式
 */
fun Date.formatWithZone(zoneId: String?): String {
    if(zoneId.isNullOrBlank()){
        return formatWithoutZone()
    }
    val sdf = SimpleDateFormat(DATE_FORMAT_YMDHMS, Locale.ENGLISH)
    // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
    sdf.timeZone = TimeZone.getTimeZone(zoneId)
    return sdf.format(this)
}
