/*
 * Current wall-clock time in epoch milliseconds, read afresh on each access.
 */
package com.talmeria.xlib.util

object TimeUtils {
    val currentMillis: Long
        get() = System.currentTimeMillis()
}
