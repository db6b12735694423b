/*
 * Turns a boolean outcome into the matching success or failure call on the wrapped
 * OperationCallback.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.OperationCallback

internal class SensorPairingKeyCallback(private val callback: OperationCallback) :
    ((Boolean) -> Unit) {
    override fun invoke(success: Boolean) {
        if (success) {
            callback.onSuccess()
        } else {
            // Every false outcome reports this same fixed code and message.
            callback.onFailure(2, "load fail")
        }
    }
}
