/*
 * Sends SDK log messages to Android logcat under one tag or, once a listener is set, to that
 * listener with a local timestamp prefix. A separate optional inner logger receives messages only
 * through localAndInner and inner. The listener and the inner logger are shared fields, so setting
 * either affects every later call from any thread.
 */
package com.talmeria.xlib.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

class LogUtil {
    companion object {
        private const val COMMON = "AiDEX-X-SDK"

        /**
         * While this is null, messages go to logcat. Once it is set, the listener replaces logcat
         * for eAiDEX, xLogE, dAiDEX and localAndInner.
         */
        private var outLogListener: LogListener? = null

        fun setLogListener(listener: LogListener) {
            outLogListener = listener
        }

        /**
         * Uses the default time zone, and milliseconds follow a colon rather than a dot. A new
         * formatter each time, as several threads log at once.
         */
        private val format get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH)

        @JvmStatic
        fun eAiDEX(msg: String) {
            if(outLogListener == null) {
                Log.i(COMMON, msg)
            } else {
                outLogListener?.onLog("${format.format(Date())}>$msg")
            }
        }

        fun xLogE(msg: String) {
            if(outLogListener == null) {
                Log.i(COMMON, msg)
            } else {
                outLogListener?.onLog("${format.format(Date())}>$msg")
            }
        }

        @JvmStatic
        fun dAiDEX(msg: String) {
            if(outLogListener == null) {
                Log.d(COMMON, msg)
            } else {
                outLogListener?.onLog("${format.format(Date())}>$msg")
            }
        }

        @JvmStatic
        fun d(msg: String) {
            // Always writes to logcat at error level and ignores any listener.
            Log.e(COMMON, msg)
        }

        // Logs the content in chunks of 3500 characters
        fun longLog(content: String) {
            val length = 3500
            // Runs length/3500 + 1 passes. For 8000 characters the chunks are 0-3500, 3500-7000
            // and 7000-8000. For exactly 7000 characters, the third pass logs an empty string.
            for (i in 0..(content.length / length)) {
                val log = content.substring(
                    i * length,
                    min((i + 1) * length, content.length)
                )
                Log.e(COMMON, log)
            }
        }

        @JvmStatic
        fun localAndInner(msg: String) {
            if(outLogListener == null) {
                Log.d(COMMON, msg)
            } else {
                outLogListener?.onLog("${format.format(Date())}>$msg")
            }
            // Runs whether or not a listener took the message.
            innerLogger?.invoke(msg)
        }

        @JvmStatic
        fun inner(msg: String) {
            innerLogger?.invoke(msg)
        }


        var innerLogger: ((String) -> Unit)? = null
    }
}
