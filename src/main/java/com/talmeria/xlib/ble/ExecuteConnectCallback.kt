/*
 * Handles the result of the serial-and-name check that comes before connecting. On success it
 * records the device name on the adapter and names the paired controller proxy after the first
 * split part. It then posts message 1003 to the adapter's work handler, delayed so that at least
 * DELAY_A_WHILE milliseconds separate it from the adapter's last disconnect. On failure, the Pico
 * path posts the same delayed message. Otherwise the failure code becomes a failed
 * BT_NAME_SN_CHECK BleMessage sent through MessageDistributor.
 */
package com.talmeria.xlib.ble

import android.os.SystemClock
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.device.DELAY_A_WHILE
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.util.LogUtil
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.entity.BleMessage

class ExecuteConnectCallback(
    private val adapter: AidexBleAdapter,
    private val deviceName: String,
    private val deviceNameSplit: List<String>
) : OperationCallback {
    override fun onSuccess() {
        LogUtil.eAiDEX("SnAndNameCheck -> check success")
        adapter.connectingDeviceName = deviceName
        TransmitterManager.instance().pair?.getControllerProxy()?.name =
            deviceNameSplit[0]
        val currentTime = SystemClock.elapsedRealtime()
        // Example: with DELAY_A_WHILE at 2000 and a disconnect 500 ms ago, the message is delayed
        // by 1500 ms; after 2000 ms or more it is sent at once.
        if (currentTime - adapter.lastDisConnectTime >= DELAY_A_WHILE) {
            // workHandler must already be set when this runs, since the !! throws otherwise.
            adapter.workHandler!!.sendEmptyMessage(1003)
        } else {
            adapter.workHandler!!.sendEmptyMessageDelayed(
                1003,
                DELAY_A_WHILE - (currentTime - adapter.lastDisConnectTime)
            )
        }
    }

    override fun onFailure(code: Int, msg: String?) {
        // For Pico devices a failed check does not stop the connection: message 1003 is posted as
        // on success, but connectingDeviceName and the proxy name stay unchanged.
        if (CGMManager.instance().isPico) {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - adapter.lastDisConnectTime >= DELAY_A_WHILE) {
                adapter.workHandler!!.sendEmptyMessage(1003)
            } else {
                adapter.workHandler!!.sendEmptyMessageDelayed(
                    1003,
                    DELAY_A_WHILE - (currentTime - adapter.lastDisConnectTime)
                )
            }
        } else {
            LogUtil.eAiDEX("SnAndNameCheck -> check fail $code")
            // Payload byte 1 marks code 117, 2 marks code 120 and 3 any other code, so an
            // unrecognised code still reports a failed check.
            when(code) {
                117 -> {
                    MessageDistributor.instance()
                        .send(
                            BleMessage(
                                AidexXOperation.BT_NAME_SN_CHECK,
                                false,
                                byteArrayOf(1),
                                1
                            )
                        )
                }
                120 -> {
                    MessageDistributor.instance()
                        .send(
                            BleMessage(
                                AidexXOperation.BT_NAME_SN_CHECK,
                                false,
                                byteArrayOf(2),
                                1
                            )
                        )
                }
                else -> {
                    MessageDistributor.instance()
                        .send(
                            BleMessage(
                                AidexXOperation.BT_NAME_SN_CHECK,
                                false,
                                byteArrayOf(3),
                                1
                            )
                        )
                }
            }
        }
    }
}
