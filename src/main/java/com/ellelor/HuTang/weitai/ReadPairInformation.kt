/*
 * Reads the SDK's stored pair information and passes it to the JS callback as a map. The callback
 * gets null when there is no record or the read throws. The five string fields and sensorLife are
 * always written, while the start time, timezone and both keys appear only when they are non-null.
 */
package com.ellelor.HuTang.weitai

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.WritableMap
import com.talmeria.xlib.CGMManager

suspend fun readPairInformation(callback: Callback, module: WeitaiModule) {
    try {
        val entity = CGMManager.instance().getPairInformation()
        // A missing pairing record produces a null argument rather than an empty map.
        if (entity == null) {
            callback.invoke(null)
            return
        }
        val result: WritableMap = Arguments.createMap()
        result.putString("deviceName", entity.deviceName)
        result.putString("deviceSn", entity.deviceSn)
        result.putString("version", entity.version)
        result.putString("deviceMac", entity.deviceMac)
        result.putString("sensorId", entity.sensorId)
        val sensorStartTime = entity.sensorStartTime
        if (sensorStartTime != null) {
            result.putString("sensorStartTime", module.formatWallClock(sensorStartTime))
            // The start time is sent twice: as text from formatWallClock and as epoch milliseconds
            // in a double, because WritableMap has no long setter.
            result.putDouble("sensorStartTimeMs", sensorStartTime.time.toDouble())
        }
        // Optional fields are left out rather than set to null, so on the JS side the key is
        // simply absent.
        val timezone = entity.timezone
        if (timezone != null) {
            result.putString("timezone", timezone)
        }
        val rtosKey = entity.sensorRtosKey
        if (rtosKey != null) {
            result.putString("sensorRtosKey", rtosKey)
        }
        val pairingKey = entity.sensorPairingKey
        if (pairingKey != null) {
            result.putString("sensorPairingKey", pairingKey)
        }
        result.putInt("sensorLife", entity.sensorLifeTime)
        callback.invoke(result)
    } catch (ex: Exception) {
        // Any exception is logged and then reported as null, the same as a missing record, so the
        // caller still gets a reply.
        Log.e("WeitaiModule", "getPairInformation failed", ex)
        callback.invoke(null)
    }
}
