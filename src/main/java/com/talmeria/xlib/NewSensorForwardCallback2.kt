/*
 * Adapts an OperationCallback to the NewSensorCallback interface. Success and failure codes are
 * forwarded unchanged, and progress updates are ignored.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.NewSensorCallback
import com.talmeria.xlib.ble.operation.OperationCallback

class NewSensorForwardCallback2(private val callback: OperationCallback) : NewSensorCallback {
    override fun onFailure(code: Int) {
        callback.onFailure(code)
    }

    override fun onSuccess() {
        callback.onSuccess()
    }

    override fun onProgress(progress: Int) {}
}
