/*
 * Handles a (success, code) result. It always detaches the MessageDistributor observer first. On
 * success it reports success, then reloads the transmitter in a coroutine on CGMManager.mainScope;
 * on failure it forwards the code.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.OperationCallback
import kotlinx.coroutines.launch

internal class DeleteResultCallback(private val callback:OperationCallback):(Boolean, Int)->Unit{

    override fun invoke(success: Boolean, code: Int) {
        MessageDistributor.instance().removeObserver()
        if(success){
            callback.onSuccess()
            CGMManager.mainScope.launch {
                TransmitterManager.instance().loadTransmitter()
            }
        }else{
            callback.onFailure(code)
        }
    }
}
