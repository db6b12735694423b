/*
 * Asks CGMManager to set the sensor pairing key, reporting through SensorPairingKeyCallback; if
 * the call throws, the callback gets "exception" instead.
 */
package com.ellelor.HuTang.weitai

import android.util.Log
import com.facebook.react.bridge.Callback
import com.talmeria.xlib.CGMManager

internal suspend fun setSensorPairingKey(key:String,callback:Callback) {
  try {
    CGMManager.instance().setSensorPairingKey(key,
      SensorPairingKeyCallback(callback)
    )
  } catch (e: Exception) {
    Log.e("WeitaiModule", "setSensorPairingKey failed", e)
    callback.invoke("exception")
  }
}
