/*
 * Holds the latest sensor status and pushes it to registered listeners. setState fills the entity
 * with pairing and remaining-time data from the default transmitter and stores it. It then
 * launches one coroutine per listener on CGMManager.mainScope. getStatus and getCurrentStatus read
 * the stored value.
 */
package com.talmeria.xlib.state

import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.util.LogUtil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch

object StatesManager {
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while setState is iterating.
     */
    private val statesListenerList: MutableList<(SensorStatusEntity) -> Unit> = CopyOnWriteArrayList()
    private var currentStates: SensorStatusEntity? = null

    fun addStateChangeListener(listener: (SensorStatusEntity) -> Unit) {
        statesListenerList.add(listener)
    }

    fun removeStateChangeListener(listener: (SensorStatusEntity) -> Unit) {
        statesListenerList.remove(listener)
    }

    internal fun getStatus(): SensorStatus? {
        return currentStates?.state
    }

    fun setState(status: SensorStatusEntity) {
        LogUtil.eAiDEX("Set states --> $status")

        val model = TransmitterManager.instance().default

        status.isPaired = model?.isPaired() == true
        val remainingTime = model?.getSensorRemainingTime()
        // Both -1 and -2 map to null, and so does a missing model; a value of 5 stays 5.
        status.remainHour = if (remainingTime != -2 && remainingTime != -1) {
            remainingTime
        } else {
            null
        }
        // 剩余时间为-1且状态不是过期时，将血糖数据信息置空
        if (remainingTime == -1 && status.state != SensorStatus.SENSOR_STATUS_EXPIRATION) {
            status.warmUpRemainTime = null
            status.glucoseTrend = null
            status.glucoseTime = null
            status.glucose = null
            status.timeOffset = null
        }
        currentStates = status
        statesListenerList.forEach {
            // Each listener runs in its own coroutine, so setState returns without waiting for the
            // listeners.
            CGMManager.mainScope.launch {
                it(status)
            }
        }
    }

    fun getCurrentStatus(): SensorStatusEntity? {
        return currentStates
    }
}
