/*
 * Handles the BLE library's communication-abnormal notice by logging it and sending a
 * CGMWT_COMM_ABNORMAL event with reason "abnormal" through WeitaiModule.emitToOwner; an exception
 * from the emit is logged, not rethrown.
 */
package com.ellelor.HuTang.weitai

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.talmeria.xlib.ble.CommunicationAbnormalListener

internal class CommAbnormalListener : CommunicationAbnormalListener {
  override fun onAbnormal() {
    Log.w("WeitaiModule", "CommunicationAbnormal onAbnormal (likely BLE disconnect)")
    try {
      val params = Arguments.createMap().apply { putString("reason", "abnormal") }
      WeitaiModule.emitToOwner("CGMWT_COMM_ABNORMAL", params)
    } catch (e: Exception) {
      Log.w("WeitaiModule", "emit CGMWT_COMM_ABNORMAL failed", e)
    }
  }
}
