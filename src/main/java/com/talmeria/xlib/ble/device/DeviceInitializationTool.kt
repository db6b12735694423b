/*
 * Restores a DeviceModel's recent glucose state from stored history and decides from its error
 * history whether the sensor needs replacing. initDeviceStatus runs on the IO dispatcher and
 * copies the last valid history into the model when it is under five minutes old. It then either
 * rebuilds the error list from the database, starting at the stored check index, or re-raises the
 * replace state if one was already flagged. checkDeviceErrorStatus appends newly received error
 * records to the same shared list. checkErrorList applies two rules: 15 consecutive offsets, or 20
 * errors within a span of 30 offsets. Either rule sets needReplaceInfo and publishes
 * SENSOR_STATUS_REPLACE_1.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.queryErrorTimeOffsetById
import com.talmeria.xlib.db.queryTheLastValidHistory
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.sp.SPKey
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import com.talmeria.xlib.util.toHistoryDate
import com.microtechmd.blecomm.parser.AidexXHistoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceInitializationTool {
    /**
     * Largest span of offsets, first to last, that 20 errors may cover for the second rule.
     */
    private const val REPLACE_MAX_RANGE = 30
    /**
     * Length of an unbroken run of offsets that triggers the first rule.
     */
    private const val REPLACE_MAX_TIME_IN_A_ROW = 15

    /**
     * Number of errors that must fall inside REPLACE_MAX_RANGE.
     */
    private const val REPLACE_MAX_TIMES = 20

    /**
     * timesInARow and tempErrorList are shared by all calls on this object. timesInARow is reset
     * at each check, which counts the whole list again.
     */
    private var timesInARow = 1
    private var tempErrorList: MutableList<Int> = mutableListOf()

    suspend fun initDeviceStatus(model: DeviceModel) {
        withContext(Dispatchers.IO) {
            // Clearing first means a new initialisation rebuilds the list only from the database
            // instead of appending the same offsets again.
            tempErrorList.clear()
            // First check to see if any of the most recent histories exist and are less than 5 minutes since now
            model.entity.sensorId?.let { sensorId ->
                val lastHistory = HistoryDAO.queryTheLastValidHistory(sensorId)
                if (lastHistory != null) {
                    model.entity.sensorStartTime?.let { startDate ->
                        val historyTime = lastHistory.timeOffset.toHistoryDate(
                            startDate
                        )
                        val now = System.currentTimeMillis()
                        // Example: a history 240000 ms old passes, while one 300000 ms old does
                        // not and leaves isHistoryValid and the glucose fields untouched.
                        if (now - historyTime.time < 300_000) {
                            // Less than 5 minutes
                            model.isHistoryValid = true
                            model.lastHistoryTime = historyTime
                            model.glucose = lastHistory.glucose?.toFloat()
                            model.glucoseLevel = model.getGlucoseLevel(lastHistory.glucose?.toFloat())
                        }
                    }
                }
            }

            model.entity.sensorId?.let { sensorId ->
                if (model.entity.needReplaceInfo == null) {
                    SharedPreferencesUtils.instance().apply {
                        // The stored index is the begin offset that checkErrorList saves,
                        // defaulting to 0, and is passed to the error query as its starting point.
                        val lastErrorCheckIndex = getIntegerParam("${SPKey.ALREADY_CHECK_INDEX}-$sensorId", 0)
                        tempErrorList.addAll(HistoryDAO.queryErrorTimeOffsetById(sensorId, lastErrorCheckIndex))
                        checkErrorList(tempErrorList, model)
                    }
                } else if (model.entity.needReplaceInfo?.first == true) {
                    val event = SensorStatusEntity(SensorStatus.SENSOR_STATUS_REPLACE_1)
                    StatesManager.setState(event)
                }
            }
        }
    }

    fun checkDeviceErrorStatus(model: DeviceModel, list: List<AidexXHistoryEntity>) {
        // Add error histories
        var hasError = false
        list.forEach {
            // Status 2 marks an error record; the list is re-checked only when this batch added at
            // least one.
            if (it.status == 2) {
                tempErrorList.add(it.timeOffset)
                hasError = true
            }
        }
        if (hasError) {
            checkErrorList(tempErrorList, model)
        }
    }

    internal fun checkErrorList(errorList: MutableList<Int>, model: DeviceModel) {
        // Consecutive errors check
        if (errorList.size >= REPLACE_MAX_TIME_IN_A_ROW) {
            // Offsets are expected in ascending order. Offsets 100..114 reach 15 in a row.
            timesInARow = 1
            for (i in 1 until errorList.size) {
                if (errorList[i] == errorList[i - 1] + 1) {
                    timesInARow++
                    if (timesInARow >= REPLACE_MAX_TIME_IN_A_ROW) {
                        // The second value of the pair is the offset at which the run reached 15.
                        model.entity.needReplaceInfo = Pair(true, errorList[i])
                        val event = SensorStatusEntity(SensorStatus.SENSOR_STATUS_REPLACE_1)
                        StatesManager.setState(event)
                        LogUtil.eAiDEX("Need replace begin ${errorList[i]}")
                        break
                    }
                } else {
                    timesInARow = 1
                }
            }
        }

        // 20 or more errors within a range of 30 time offsets check
        if (errorList.size >= REPLACE_MAX_TIMES) {
            // Returns early when already flagged, including by the consecutive rule just above, so
            // the state is not published twice.
            if (model.entity.needReplaceInfo?.first == true) {
                return
            }
            // Each window covers 20 entries, index through index plus 19; with 25 errors the loop
            // tests indexes 0 to 5.
            for (index in 0 until errorList.size - (REPLACE_MAX_TIMES - 1)) {
                val begin = errorList[index]
                val end = errorList[index + REPLACE_MAX_TIMES - 1]
                // Example: 20 errors from offset 200 to 228 span 28, within 30, so replacement is
                // flagged at 228.
                if (end - begin <= REPLACE_MAX_RANGE) {
                    model.entity.needReplaceInfo = Pair(true, end)
                    val event = SensorStatusEntity(SensorStatus.SENSOR_STATUS_REPLACE_1)
                    StatesManager.setState(event)
                    LogUtil.eAiDEX("Need replace begin $end")
                    break
                }
                // Reached only when no earlier window matched. tempErrorList becomes a view of the
                // last 20 entries, and their first offset is saved as the check index, so later
                // calls start from there.
                if (index == errorList.size - REPLACE_MAX_TIMES) {
                    tempErrorList = errorList.subList(index, errorList.size)
                    SharedPreferencesUtils.instance().putIntegerParam("${SPKey.ALREADY_CHECK_INDEX}-${model.entity.sensorId}", begin)
                }
            }

        }
    }
}
