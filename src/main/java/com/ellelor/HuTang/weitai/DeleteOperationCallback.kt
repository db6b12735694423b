/*
 * Relays an SDK delete result to a JS callback: "onSuccess" on success, and the bare error code on
 * failure, because the two-argument overload drops the message.
 */
package com.ellelor.HuTang.weitai

import com.facebook.react.bridge.Callback
import com.talmeria.xlib.ble.operation.OperationCallback

class DeleteOperationCallback(
    private val callback: Callback,
) : OperationCallback {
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
