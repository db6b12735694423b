/*
 * Passes failures straight through with their code and drops the message. On success it first
 * saves the secret under "user.secret", and only then calls manager.realInit with the same context
 * and callback.
 */
package com.talmeria.xlib

import android.content.Context
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.util.sp.SharedPreferencesUtils

class CGMManagerInitCallback constructor(
    private val secret: String,
    private val manager: CGMManager,
    private val context: Context,
    private val callback: OperationCallback?
) : OperationCallback {
    override fun onFailure(code: Int, msg: String?) {
        callback?.onFailure(code)
    }

    override fun onSuccess() {
        SharedPreferencesUtils.instance().putStringParam("user.secret", secret)
        manager.realInit(context, callback)
    }
}
