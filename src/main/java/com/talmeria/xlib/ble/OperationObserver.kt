package com.talmeria.xlib.ble

import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.entity.BleMessage

/**
 * Reports each reply to one of the operations as (success, code): the sensor's resCode, or for a
 * failed name/SN check the device authorization's code that ExecuteConnectCallback sent on.
 */
internal class OperationObserver(
    private vararg val operations: Int,
    private val result: (Boolean, Int) -> Unit
) : MessageObserver {
    override fun onMessage(message: BleMessage) {
        if (message.operation !in operations) return
        val code = if (message.operation == AidexXOperation.BT_NAME_SN_CHECK) {
            when (message.data[0].toInt()) {
                1 -> 117
                2 -> 120
                else -> 118
            }
        } else {
            message.resCode
        }
        result(message.isSuccess, code)
    }
}
