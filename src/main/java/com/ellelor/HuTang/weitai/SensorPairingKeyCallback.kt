/*
 * Relays a library OperationCallback result to a React Native Callback: "onSuccess" on success,
 * otherwise the numeric failure code, with the message dropped.
 */
package com.ellelor.HuTang.weitai

import com.facebook.react.bridge.Callback
import com.talmeria.xlib.ble.operation.OperationCallback

class SensorPairingKeyCallback(private val callback: Callback):OperationCallback {
  override fun onSuccess() {
    callback.invoke("onSuccess")
  }

  override fun onFailure(code: Int) {
    callback.invoke(code)
  }

  override fun onFailure(code: Int, msg: String?) {
    onFailure(code)
  }
}
