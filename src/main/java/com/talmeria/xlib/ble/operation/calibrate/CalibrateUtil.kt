/*
 * Runs one sensor calibration at a time and reports its result to an OperationCallback. calibrate
 * checks the default transmitter, arms a 60-second timeout, registers mObserver with
 * MessageDistributor and then sends the value together with the timeOffset of the latest history.
 * mObserver reads message.operation to choose a failure code or the final success. callBack, timer
 * and isOperateComplete are shared by calibrate, the observer and the timer thread. Each path that
 * reports sets callBack to null, so a later message or the timeout has nothing to report to.
 */
package com.talmeria.xlib.ble.operation.calibrate

import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.MessageObserver
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.entity.CalibrationInfo
import com.talmeria.xlib.util.LogUtil
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.entity.BleMessage
import java.util.Timer
import java.util.TimerTask

object CalibrateUtil {

    /**
     * Timeout timer, replaced on each call that gets past the checks.
     */
    private var timer: Timer? = null
    /**
     * Callback of the current call; it becomes null once a result has been reported.
     */
    private var callBack: OperationCallback? = null
    /**
     * calibrate resets it to false, and operation 3 reports 107 only while it is false.
     */
    private var isOperateComplete = false

    /**
     * Registered only for a call that gets past the checks. Every failure branch removes it and
     * cancels the timer.
     */
    private val mObserver: MessageObserver = object : MessageObserver {
        override fun onMessage(message: BleMessage) {
            when (message.operation) {
                // Operation 3 fails the calibration with 107 whether or not its message reports
                // success.
                3 -> {
                    if (!isOperateComplete) {
                        if (callBack != null) {
                            callBack!!.onFailure(107)
                        }
                        MessageDistributor.instance().removeObserver(this)
                        callBack = null
                        timer?.cancel()
                    }
                }
                // Operation 1 reports 104 only when its message failed; a successful message is
                // ignored.
                1 -> {
                    if (!message.isSuccess) {
                        if (callBack != null) {
                            callBack!!.onFailure(104)
                        }
                        MessageDistributor.instance().removeObserver(this)
                        callBack = null
                        timer?.cancel()
                    }
                }
                // Operation 2 reports 106 on failure.
                2 -> {
                    if (!message.isSuccess) {
                        if (callBack != null) {
                            callBack!!.onFailure(106)
                        }
                        MessageDistributor.instance().removeObserver(this)
                        callBack = null
                        timer?.cancel()
                    }
                }
                // Operation 6 reports 102 on failure; clearing the callback before removing the
                // observer has the same effect as the other branches.
                6 -> {
                    if (!message.isSuccess) {
                        if (callBack != null) {
                            callBack!!.onFailure(102)
                        }
                        callBack = null
                        MessageDistributor.instance().removeObserver(this)
                        timer?.cancel()
                    }
                }
                // Only a successful message with resCode 0x01 reports success, and any other
                // message reports 111. Any message of this operation removes the observer and
                // cancels the timer.
                AidexXOperation.SET_CALIBRATION -> {
                    // Example: isSuccess true with resCode 0x01 calls onSuccess, while isSuccess
                    // true with resCode 0x02 reports 111.
                    if (message.isSuccess && message.resCode == 0x01) {
                        if (callBack != null) {
                            callBack!!.onSuccess()
                        }
                        callBack = null
                        timer?.cancel()
                    } else {
                        if (callBack != null) {
                            callBack!!.onFailure(111)
                        }
                        callBack = null
                        timer?.cancel()
                    }
                    MessageDistributor.instance().removeObserver(this)
                    timer?.cancel()
                }
            }
        }
    }

    /**
     * @param value  value
     * @param callback callback
     */
    fun calibrate(value: Int, callback: OperationCallback) {
        LogUtil.eAiDEX("start calibrate -> $value")
        callBack = callback
        isOperateComplete = false
        // The checks run in order: no default transmitter gives 108, an unpaired one 109, and
        // calibration not allowed 110. None of these arms the timer or registers the observer.
        val model = TransmitterManager.instance().default

        if (model == null) {
            if (callBack != null) {
                callBack!!.onFailure(108)
            }
            callBack = null
        } else if (model.isPaired()) {
            if (model.isAllowCalibration()) {
                // fail if no result arrives within one minute; an earlier call's timer ends here
                timer?.cancel()
                timer = Timer()
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's own thread, so onFailure(101) reaches the callback
                        // on a different thread from the caller.
                        callBack?.onFailure(101)
                        callBack = null
                    }
                }, 60000)
                // Registered before the command is sent, so the reply cannot arrive ahead of the
                // observer.
                MessageDistributor.instance().observer(mObserver)
                val history = model.latestHistory
                // With no latestHistory nothing is sent; the observer is still registered, and
                // after 60000 ms the timer reports 101.
                if (history != null) {
                    model.calibration(CalibrationInfo(value, history.timeOffset))
                }
            } else {
                if (callBack != null) {
                    callBack!!.onFailure(110)
                }
                callBack = null
            }
        } else {
            if (callBack != null) {
                callBack!!.onFailure(109)
            }
            callBack = null
        }
    }

}
