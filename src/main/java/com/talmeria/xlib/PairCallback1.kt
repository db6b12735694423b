/*
 * A completion lambda for a pairing attempt. Before looking at the outcome, it detaches the
 * MessageDistributor observer and, when CGMManager.context is set, unregisters the bond-state
 * receiver, so cleanup runs on both paths. On success the caller is told before the shared state
 * becomes normal; on failure the code is forwarded.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.pair.PairUtil
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager

internal class PairCallback1(private val callback:OperationCallback):(Boolean, Int)->Unit{

    override fun invoke(success: Boolean, code: Int) {
        MessageDistributor.instance().removeObserver()
        CGMManager.context?.run {
            PairUtil.unregisterBondStateChangeReceiver(this)
        }
        if (success) {
            callback.onSuccess()
            SensorStatusEntity(
                SensorStatus.SENSOR_STATUS_NORMAL,
                null,
                null,
                null,
                null,
                null
            ).let {
                StatesManager.setState(it)
            }
        } else {
            callback.onFailure(code)
        }
    }
}
