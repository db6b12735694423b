package com.talmeria.xlib

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date

internal const val TAG: String = "CGM_LOG"
internal const val GLUCOSE_UP_LIMIT = 450F
internal const val GLUCOSE_LOW_LIMIT = 36F

/**
 * Rounds up to whole days: 90,000,000 ms gives 2, and 0 gives 0.
 */
internal fun Long.millisToDays() =
    BigDecimal(this).divide(BigDecimal(86400000), RoundingMode.CEILING).toInt()

/**
 * Start of the same day in the default time zone, 00:00:00.000.
 */
internal fun Date.getStart(): Calendar {
    val util = Calendar.getInstance().apply {
        time = this@getStart
    }
    util[Calendar.HOUR_OF_DAY] = util.getActualMinimum(Calendar.HOUR_OF_DAY)
    util[Calendar.MINUTE] = util.getActualMinimum(Calendar.MINUTE)
    util[Calendar.SECOND] = util.getActualMinimum(Calendar.SECOND)
    util[Calendar.MILLISECOND] = util.getActualMinimum(Calendar.MILLISECOND)
    return util
}

/**
 * End of the same day, 23:59:59.999.
 */
internal fun Date.getEnd(): Calendar {
    val util = Calendar.getInstance().apply {
        time = this@getEnd
    }
    util[Calendar.HOUR_OF_DAY] = util.getActualMaximum(Calendar.HOUR_OF_DAY)
    util[Calendar.MINUTE] = util.getActualMaximum(Calendar.MINUTE)
    util[Calendar.SECOND] = util.getActualMaximum(Calendar.SECOND)
    util[Calendar.MILLISECOND] = util.getActualMaximum(Calendar.MILLISECOND)
    return util
}

/**
 * Minutes since local midnight, 0 to 1439: 13:45 gives 825.
 */
internal fun Date.getMinuteOfDay(): Int {
    val gc = Calendar.getInstance().apply {
        time = this@getMinuteOfDay
    }
    return gc[Calendar.HOUR_OF_DAY] * 60 + gc[Calendar.MINUTE]
}
