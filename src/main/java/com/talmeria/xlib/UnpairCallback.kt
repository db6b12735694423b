/*
 * Turns an unpair result into callback calls, detaching the message observer first whatever the
 * outcome; failures pass their code to onFailure.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.operation.OperationCallback
import kotlinx.coroutines.launch

internal class UnpairCallback(
    private val callback: OperationCallback
) : ((Boolean, Int) -> Unit) {
    override fun invoke(success: Boolean, code: Int) {
        MessageDistributor.instance()
            .removeObserver()
        if (success) {
            callback.onSuccess()
            // Launched only after onSuccess returns, on the manager's main scope.
            CGMManager.mainScope.launch {
                loadTransmitterOnUnpair()
            }
        } else {
            callback.onFailure(code)
        }
    }

}
