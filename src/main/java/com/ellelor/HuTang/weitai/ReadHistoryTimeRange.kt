/*
 * Resolves the promise with the device's history start and end, each formatted by the module's
 * formatWallClock, or rejects it if anything throws.
 */
package com.ellelor.HuTang.weitai

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.talmeria.xlib.CGMManager

fun readHistoryTimeRange(deviceSn: String, module: WeitaiModule, promise: Promise) {
    try {
        val timeRangeP = CGMManager.instance().getHistoryTimeRange(deviceSn)
        println("except:TimeRangeP：" + timeRangeP.first)
        val start = timeRangeP.first
        val end = timeRangeP.second
        // If either bound is null, the promise resolves to null rather than to a half-filled map.
        if (start == null || end == null) {
            promise.resolve(null)
            return
        }
        val result = Arguments.createMap().apply {
            putString("start", module.formatWallClock(start))
            putString("end", module.formatWallClock(end))
        }
        promise.resolve(result)
    } catch (e: Exception) {
        // When the exception has no message, the rejection text falls back to "Unknown error".
        promise.reject("ERROR", e.message ?: "Unknown error", e)
    }
}
