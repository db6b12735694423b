/*
 * Converts an SDK operation result into one argument array for the reply function: "onSuccess" on
 * success, otherwise the error code plus the message or null.
 */
package com.ellelor.HuTang.weitai

import com.talmeria.xlib.ble.operation.OperationCallback

class CalibrateOperationCallback(
    private val reply: (Array<Any?>) -> Unit,
) : OperationCallback {
    override fun onSuccess() {
        reply(arrayOf("onSuccess"))
    }

    override fun onFailure(code: Int) {
        reply(arrayOf(code, null))
    }

    override fun onFailure(code: Int, msg: String?) {
        reply(arrayOf(code, msg))
    }
}
