/*
 * Holds the shared state of a connected sensor model, while subclasses supply message handling,
 * pairing, calibration, advertisement and validity logic through abstract methods. It keeps the
 * BleController, the indexes of the next records to request, and the latest glucose reading, trend
 * and level. Listeners come in two forms, one nullable field per data kind and one list per kind.
 * updateStart derives the sensor id, seeds the brief, raw and calibration indexes from the
 * database, and only then sets the start time and timezone.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.ble.ota.OtaInfo
import com.talmeria.xlib.ble.ota.OtaManager
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.queryLastCal
import com.talmeria.xlib.db.queryTheLastBrief
import com.talmeria.xlib.entity.CalibrationInfo
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.util.EncryptUtils
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.TimeUtils
import com.talmeria.xlib.util.date2ymdhm
import com.talmeria.xlib.util.millisToMinutes
import com.microtechmd.blecomm.controller.BleController
import com.microtechmd.blecomm.controller.BleControllerProxy
import com.microtechmd.blecomm.entity.BleMessage
import com.microtechmd.blecomm.parser.AidexXHistoryEntity
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val X_NAME = "AiDEX X"
const val LINX_NAME = "LinX"

/**
 * Evaluates to 1440.
 */
const val GLUCOSE_NUM_ONE_DAY = 15 * 24 * 4
/**
 * Milliseconds; ExecuteConnectCallback uses it as the minimum gap between a disconnect and the
 * next connect message.
 */
const val DELAY_A_WHILE = 2000L

const val NOTIFY_DATA_CHANGE = 11111
const val NOTIFY_ENGINEERING_DATA_CHANGE = 22222
const val NOTIFY_CALIBRATION_DATA_CHANGE = 33333

abstract class DeviceModel(open val entity: SensorEntity) {
    var controller: BleController? = null

    /**
     * updateStart seeds nextCalIndex, nextEventIndex and nextFullEventIndex from stored records;
     * the target indexes are not set in this class.
     */
    var nextCalIndex = 0
    var nextEventIndex = 0
    var targetEventIndex = 0
    var nextFullEventIndex = 0
    var targetCalIndex = 0

    var isSensorExpired = false
    val retroGlucose = SmoothGlucose(360 * 60)
    var glucose: Float? = null
    var latestHistory: AidexXHistoryEntity? = null
    var lastHistoryTime: Date? = null
    /**
     * Private cache written by getMinutesAgo, which recomputes it on every call.
     */
    private var minutesAgo: Int? = null
    var glucoseTrend: GlucoseTrend? = null
    var glucoseLevel: GlucoseLevel? = null
    var latestAdTime: Long = 0
    var latestAdInfo: Pair<Int, Int>? = null
    var isGettingTransmitterData = false

    var
        signalLostFlag: Long = 0
    var latestReceiveAdTime: Long = 0

    var malFunctionList = mutableListOf<Int>()

    /**
     * Set by DeviceInitializationTool when the last stored history is under five minutes old.
     */
    var isHistoryValid = false

    var onCalibrationPermitChange: ((CalibrationState) -> Unit)? = null
    var onDataChangeListener: OnDataChangeListener? = null
    var engineeringDataChangeListener: OnDataChangeListener? = null
    var calibrationDataChangeListener: OnDataChangeListener? = null

    /**
     * The list methods touch only these lists, and the set and argument-free remove methods touch
     * only the single fields, so the two forms are managed independently.
     */
    var onDataChangeListenerList = mutableListOf<OnDataChangeListener>()
    var engineeringDataChangeListenerList = mutableListOf<OnDataChangeListener>()
    var calibrationDataChangeListenerList = mutableListOf<OnDataChangeListener>()

    fun addDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        onDataChangeListenerList.add(onDataChangeListener)
    }

    fun addDataChangeListenerAll(onDataChangeListener: List<OnDataChangeListener>) {
        onDataChangeListenerList.addAll(onDataChangeListener)
    }

    /**
     * MutableList.remove drops only the first equal entry, so a listener added twice stays
     * registered once.
     */
    fun removeDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        onDataChangeListenerList.remove(onDataChangeListener)
    }

    fun addOnEngineeringDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        engineeringDataChangeListenerList.add(onDataChangeListener)
    }

    fun addOnEngineeringDataChangeListenerAll(onDataChangeListener: List<OnDataChangeListener>) {
        engineeringDataChangeListenerList.addAll(onDataChangeListener)
    }

    fun removeOnEngineeringDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        engineeringDataChangeListenerList.remove(onDataChangeListener)
    }

    fun addOnCalibrationDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        calibrationDataChangeListenerList.add(onDataChangeListener)
    }

    fun addOnCalibrationDataChangeListenerAll(onDataChangeListener: List<OnDataChangeListener>) {
        calibrationDataChangeListenerList.addAll(onDataChangeListener)
    }

    fun removeOnCalibrationDataChangeListener(onDataChangeListener: OnDataChangeListener) {
        calibrationDataChangeListenerList.remove(onDataChangeListener)
    }

    abstract fun getControllerProxy(): BleControllerProxy?

    abstract suspend fun savePair(callback: (suspend (Boolean) -> Unit)?)

    abstract fun saveRawHistoryFromConnect(data: ByteArray)

    abstract fun saveBriefHistoryFromConnect(data: ByteArray)

    abstract fun observerMessage()

    abstract fun onMessage(message: BleMessage)

    fun getMinutesAgo(): Int? {
        // Null when no history time is known; otherwise the time from lastHistoryTime to now,
        // converted with millisToMinutes.
        minutesAgo = lastHistoryTime?.let { (TimeUtils.currentMillis - it.time).millisToMinutes() }
        return minutesAgo
    }

    /**
     * Pairing is judged only by whether a device key is present.
     */
    fun isPaired(): Boolean = entity.deviceKey != null


    fun disconnect() {
        // Does nothing when no controller is set.
        controller?.disconnect()
    }

    fun removeDataChangeListener() {
        onDataChangeListener = null
    }

    fun removeOnCalibrationDataChangeListener() {
        calibrationDataChangeListener = null
    }

    fun setOnCalibrationDataChangeListener(calibrationDataChangeListener: OnDataChangeListener?) {
        this.calibrationDataChangeListener = calibrationDataChangeListener
    }

    fun removeOnEngineeringDataChangeListener() {
        engineeringDataChangeListener = null
    }

    fun setOnEngineeringDataChangeListener(engineeringDataChangeListener: OnDataChangeListener?) {
        this.engineeringDataChangeListener = engineeringDataChangeListener
    }

    fun setDataChangeListener(onDataChangeListener: OnDataChangeListener?) {
        this.onDataChangeListener = onDataChangeListener
    }

    suspend fun updateStart(sensorStartTime: android.util.Pair<Date, String>) {
        withContext(Dispatchers.IO) {
            // The id is an MD5 of the serial followed by the start-time index, so a given sensor
            // and start time map to the same id for every query below.
            val sensorId = EncryptUtils.md5("${entity.deviceSn}${entity.startTimeToIndex(sensorStartTime.first)}")
            //brief
            entity.briefIndex = HistoryDAO.queryTheLastBrief(sensorId)?.timeOffset ?: 0
            // Example: with the last brief at offset 120, briefIndex is 120 and the next brief
            // event is 121; with none stored they are 0 and 1.
            nextEventIndex = entity.briefIndex + 1
            //Raw
            HistoryDAO.queryFirstHistoryWithoutRaw(sensorId)?.run {
                entity.rawIndex = timeOffset - 1
                nextFullEventIndex = timeOffset
            } ?: run {
                entity.rawIndex = entity.briefIndex
                nextFullEventIndex = entity.briefIndex + 1
            }
            //cal
            entity.calIndex = HistoryDAO.queryLastCal(sensorId)?.index ?: 0
            // Same pattern as brief: the last stored calibration index, or 0, and the next index
            // above it.
            nextCalIndex = entity.calIndex + 1

            OtaManager.instance().updateOtaInfo(OtaInfo().apply {
                this.sensorId = sensorId
            })

            // Start time, timezone and uploadState 1 are written only after the indexes are
            // seeded.
            entity.sensorStartTime = sensorStartTime.first
            entity.timezone = sensorStartTime.second
            entity.uploadState = 1
            LogUtil.dAiDEX("Start time:${sensorStartTime.first.date2ymdhm()}" +
                    ", timeZone:${sensorStartTime.second}" +
                    ", Brief:${entity.briefIndex}" +
                    ", Raw:${entity.rawIndex}" +
                    ",Cal:${entity.calIndex}")
        }
    }

    /**
     * 重置
     */
    fun reset() {
        // Clears only the start time; indexes, glucose fields and listeners keep their values.
        entity.sensorStartTime = null
    }

    abstract suspend fun clearPairInfo(callback: (() -> Unit)? = null)

    abstract fun calibration(calibrationInfo: CalibrationInfo)

    /**
     * With no history yet the offset is taken as Int.MAX_VALUE, so the model does not count as
     * warming up; offsets 0 to 59 do.
     */
    fun isWarmingUp(): Boolean = (latestHistory?.timeOffset ?: Int.MAX_VALUE) < 60

    abstract fun isDataValid(): Boolean

    abstract fun isAllowCalibration(): Boolean
    abstract fun getCalibrationState(): CalibrationState
    abstract fun handleAdvertisement(data: ByteArray, broadcastType: Int)
    abstract fun getSensorRemainingTime(): Int?
    abstract fun getGlucoseLevel(glucose: Float?): GlucoseLevel


    enum class GlucoseLevel {
        LOW, NORMAL, HIGH
    }

    enum class GlucoseTrend {
        FAST_FALL, FALL, SLOW_FALL, STEADY, SLOW_UP, UP, FAST_UP, UNKNOWN
    }

    /**
     * The type returned by getCalibrationState and passed to onCalibrationPermitChange.
     */
    data class CalibrationState(
        var isPaired: Boolean,
        var isSensorExpired: Boolean,
        var deviceAllow: Boolean,
        var withIn6Hrs: Boolean,
        var isConnected: Boolean,
        var signalLost: Boolean)

}
