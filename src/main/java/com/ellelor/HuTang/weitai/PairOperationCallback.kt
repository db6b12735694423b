/*
 * Delivers one pairing outcome to JS and ignores callbacks that belong to stale sessions. Both
 * paths first compare the captured session with the module's pairSession. The first result seen
 * while pairResult is "none" then records itself, clears the pairing flags, cancels everything
 * queued on pairHandler, invokes the callback and stops the device scan.
 */
package com.ellelor.HuTang.weitai

import com.facebook.react.bridge.Callback
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.operation.OperationCallback

class PairOperationCallback(
    private val session: Int,
    private val callback: Callback,
    private val sn: String,
) : OperationCallback {
    override fun onSuccess() {
        // A callback from an earlier pairing session returns here, so it cannot answer the current
        // request.
        if (session != WeitaiModule.pairSession) {
            return
        }
        // pairResult acts as a one-time latch: once it leaves "none", later results for the same
        // session only log.
        if ("none" == WeitaiModule.pairResult) {
            WeitaiModule.pairResult = "onSuccess"
            WeitaiModule.isPairingStarted = false
            WeitaiModule.isPairInFlight = false
            WeitaiModule.pairHandler?.removeCallbacksAndMessages(null)
            callback.invoke("onSuccess")
            CGMManager.instance().stopDeviceScan()
        }
        println("exceptss:pair3231：$sn")
    }

    override fun onFailure(code: Int) {
        if (session != WeitaiModule.pairSession) {
            return
        }
        if ("none" == WeitaiModule.pairResult) {
            WeitaiModule.pairResult = "onFailure"
            WeitaiModule.isPairingStarted = false
            WeitaiModule.isPairInFlight = false
            WeitaiModule.pairHandler?.removeCallbacksAndMessages(null)
            callback.invoke(code)
            CGMManager.instance().stopDeviceScan()
        }
        println("except:pair3231：$code")
    }

    override fun onFailure(code: Int, msg: String?) {
        onFailure(code)
    }
}
