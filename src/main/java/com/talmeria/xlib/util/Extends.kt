/*
 * Extends a cursor to map each remaining row into a list, and a Date to a second-precision
 * ISO-8601 UTC string.
 */
package com.talmeria.xlib.util

import android.database.Cursor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun <T> Cursor.mapToList(block: (Cursor) -> T): List<T> {
    val list = mutableListOf<T>()
    // Starts from the cursor's current position and leaves it after the last row, without closing
    // it.
    while (moveToNext()) {
        list.add(block(this))
    }
    return list
}

fun Date.dateToIso8601UTC(): String {
    val datetimeFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    datetimeFmt.timeZone = TimeZone.getTimeZone("UTC")
    return datetimeFmt.format(this)
}
