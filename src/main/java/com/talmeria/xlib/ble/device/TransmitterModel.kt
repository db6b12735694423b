/*
 * Wraps one stored SensorEntity and drives the exchange with its transmitter. Once the adapter
 * gives it a controller and calls observerMessage, every reply goes to onMessage, which chains the
 * next request: a new link pairs or asks the start time, the start time leads to brief history
 * from nextEventIndex, repeated while batches advance the index, then raw history, then uploads.
 * Advertisements are stored directly when they continue the stored records, otherwise message 1003
 * asks the adapter to connect. Each save moves the entity's index and the matching next index
 * together and writes the entity back, and updateStatus pushes the resulting state to
 * StatesManager.
 */
package com.talmeria.xlib.ble.device

import android.os.SystemClock
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.device.saveBriefHistoryFromConnect as saveBriefFromConnect
import com.talmeria.xlib.ble.device.saveRawHistoryFromConnect as saveRawFromConnect
import com.talmeria.xlib.ble.operation.NewSensorCallback
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.db.insertCalHistoryListBlock
import com.talmeria.xlib.db.insertCgmHistoryListBlock
import com.talmeria.xlib.db.updateCgmRawHistoryList
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.entity.CalibrationInfo
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.runMainServiceUploads
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager
import com.talmeria.xlib.util.TimeUtils
import com.talmeria.xlib.util.formatWithoutZone
import com.talmeria.xlib.util.manager.ThresholdManager
import com.talmeria.xlib.util.millisToHours
import com.talmeria.xlib.util.toHistoryDate
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.controller.BleControllerProxy
import com.microtechmd.blecomm.entity.BleMessage
import com.microtechmd.blecomm.parser.AidexXHistoryEntity
import com.microtechmd.blecomm.parser.AidexXParser
import com.microtechmd.blecomm.parser.AidexXRawHistoryEntity
import java.math.RoundingMode
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The transmitter: pairs over a new link, then reads the sensor's start time and its brief and
 * raw history from the next stored index on, and keeps state, status and listeners up to date.
 */
class TransmitterModel(entity: SensorEntity) : DeviceModel(entity) {
    /**
     * Set by newSensor and answered, then cleared, by the NEW_SENSOR reply.
     */
    private var newSensorCallback: NewSensorCallback? = null
    /**
     * Kept from calibration() so saveCalibration can store the value once the transmitter confirms
     * it.
     */
    private var calibrationInfo: CalibrationInfo? = null

    init {
        // Each next index is one past the last stored record of its kind: a stored briefIndex of
        // 41 makes reading start at 42.
        nextEventIndex = entity.briefIndex + 1
        nextFullEventIndex = entity.rawIndex + 1
        nextCalIndex = entity.calIndex + 1
    }

    override fun getControllerProxy(): BleControllerProxy? = controller as? BleControllerProxy

    override fun observerMessage() {
        // From here on every reply of the controller goes to onMessage; clearPairInfo unhooks it.
        controller?.setMessageCallback { onMessage(it) }
    }

    /**
     * Replies of pairing and unpairing reach the waiting operations once stored; the others at
     * once.
     */
    override fun onMessage(message: BleMessage) {
        val adapter = AidexBleAdapter.getInstance()
        when (message.operation) {
            AidexXOperation.CONNECT -> {
                adapter?.isConnectState = message.isSuccess
                if (!message.isSuccess) {
                    CGMManager.instance().abnormalListener?.onAbnormal()
                } else if (isPaired()) {
                    // A link to a transmitter already paired goes straight to reading; otherwise
                    // it pairs first.
                    getControllerProxy()?.getStartTime()
                } else {
                    getControllerProxy()?.pair()
                }
            }
            AidexXOperation.DISCONNECT -> {
                adapter?.isConnectState = false
                // Elapsed realtime is not affected by changes to the wall clock.
                adapter?.lastDisConnectTime = SystemClock.elapsedRealtime()
                CGMManager.instance().abnormalListener?.onAbnormal()
            }
            AidexXOperation.PAIR -> if (message.isSuccess) {
                // The pairing reply carries the device key in its first 16 bytes and the device
                // model in byte 16.
                entity.deviceKey = message.data.copyOf(16)
                entity.deviceModel = message.data[16].toInt()
                entity.deviceMac = controller?.mac
                entity.deviceName = controller?.name
                CGMManager.mainScope.launch {
                    savePair { saved ->
                        MessageDistributor.instance().send(BleMessage(message.operation, saved, message.data, message.resCode))
                        if (saved) getControllerProxy()?.getStartTime()
                    }
                }
                // Returning skips the send at the end, so a successful pair reply reaches
                // observers once, after storing; a failed one falls through and is sent at once.
                return
            }
            AidexXOperation.UNPAIR, AidexXOperation.DELETE_BOND -> if (message.isSuccess) {
                // Observers hear a successful unpair or delete only after the stored pairing is
                // cleared.
                CGMManager.mainScope.launch { clearPairInfo { MessageDistributor.instance().send(message) } }
                return
            }
            AidexXOperation.NEW_SENSOR -> {
                if (message.isSuccess) {
                    newSensorCallback?.onSuccess()
                    getControllerProxy()?.getStartTime()
                } else {
                    newSensorCallback?.onFailure(message.resCode)
                }
                // Cleared so a later NEW_SENSOR reply can't answer the same callback twice.
                newSensorCallback = null
            }
            AidexXOperation.GET_START_TIME -> if (message.isSuccess) {
                CGMManager.mainScope.launch { onStartTime(AidexXParser.getStartTime(message.data)) }
            }
            AidexXOperation.GET_HISTORIES -> if (message.isSuccess) {
                CGMManager.mainScope.launch {
                    // Reads on while each batch moves the index; then the raw history follows.
                    val index = nextEventIndex
                    saveBriefFromConnect(message.data)
                    // If the save moved nextEventIndex, say from 42 to 61, the next batch is asked
                    // from 61; an unchanged index means nothing new was stored.
                    if (nextEventIndex > index) {
                        getControllerProxy()?.getHistories(nextEventIndex)
                    } else {
                        getControllerProxy()?.getRawHistories(nextFullEventIndex)
                    }
                }
            }
            AidexXOperation.GET_HISTORIES_RAW -> if (message.isSuccess) {
                CGMManager.mainScope.launch {
                    val index = nextFullEventIndex
                    saveRawFromConnect(message.data)
                    // Same loop for raw records; once a batch brings nothing new, the uploads run.
                    if (nextFullEventIndex > index) {
                        getControllerProxy()?.getRawHistories(nextFullEventIndex)
                    } else {
                        runMainServiceUploads()
                    }
                }
            }
            // Only a successful reply with resCode 0x01 is stored as a calibration.
            AidexXOperation.SET_CALIBRATION -> if (message.isSuccess && message.resCode == 0x01) {
                CGMManager.mainScope.launch { saveCalibration() }
            }
        }
        // Replies not returned early, including failed pair, unpair and delete replies, reach the
        // waiting operations at once.
        MessageDistributor.instance().send(message)
    }

    /**
     * A sensor not started yet is a new sensor; a new start time rebuilds the indexes.
     */
    private suspend fun onStartTime(startTime: Date?) {
        if (startTime == null) {
            StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_NEW_SENSOR))
            return
        }
        // Compared in milliseconds, so reconnecting to the same sensor keeps its state and just
        // reads on.
        if (entity.sensorStartTime?.time != startTime.time) {
            // The start is stored together with the phone's current time zone id.
            updateStart(android.util.Pair(startTime, TimeZone.getDefault().id))
            TransmitterDAO.insertTransmitter(entity)
            // The previous sensor's reading is not this one's: warm-up until its first.
            latestHistory = null
            lastHistoryTime = null
            glucose = null
            glucoseLevel = null
            updateStatus()
        }
        // Reading starts at nextEventIndex whether or not the start time changed.
        getControllerProxy()?.getHistories(nextEventIndex)
    }

    fun newSensor(callback: NewSensorCallback) {
        newSensorCallback = callback
        // Without a controller proxy the callback fails at once with code 3, the same code unpair
        // and delete use.
        getControllerProxy()?.newSensor() ?: callback.onFailure(3)
    }

    suspend fun saveBriefHistory(histories: List<AidexXHistoryEntity>) {
        // Records are dated from the sensor start, so without one nothing is stored.
        val startTime = entity.sensorStartTime ?: return
        val list = histories.map {
            CGMHistoryEntity().apply {
                deviceSn = entity.deviceSn
                sensorId = entity.sensorId
                timeOffset = it.timeOffset
                glucose = it.glucose
                status = it.status
                quality = it.quality
                glucoseIsValid = it.isValid
                // Only status 0 counts as no warning; every other status gives -1.
                eventWarning = if (it.status == 0) 0 else -1
                // Dated from the sensor start time and the record's time offset.
                deviceTime = it.timeOffset.toHistoryDate(startTime)
                appCreateTime = Date().formatWithoutZone()
                briefUploadState = 1
                uploadState = 1
            }
        }
        // When the insert fails, neither the index nor the model's state moves, so these records
        // still count as not stored.
        if (!withContext(Dispatchers.IO) { HistoryDAO.insertCgmHistoryListBlock(list, 0f) }) return
        val last = histories.last()
        // The last record's time offset is the brief index; last() needs a non-empty list, and
        // handleAdvertisement passes only non-empty ones.
        entity.briefIndex = last.timeOffset
        nextEventIndex = entity.briefIndex + 1
        latestHistory = last
        lastHistoryTime = last.timeOffset.toHistoryDate(startTime)
        glucose = last.glucose.toFloat()
        glucoseLevel = getGlucoseLevel(glucose)
        // Feeds isDataValid together with the expiry flag.
        isHistoryValid = last.status == 0
        TransmitterDAO.updateTransmitter(entity)
        DeviceInitializationTool.checkDeviceErrorStatus(this, histories)
        updateStatus()
        // Both the single listener and every listener in the list are told.
        onDataChangeListener?.onDataChange()
        onDataChangeListenerList.forEach { it.onDataChange() }
    }

    suspend fun saveRawHistory(histories: List<AidexXRawHistoryEntity>) {
        if (!withContext(Dispatchers.IO) { HistoryDAO.updateCgmRawHistoryList(histories) }) return
        // Like the brief index: a batch ending at offset 60 makes the next raw request start at
        // 61.
        entity.rawIndex = histories.last().timeOffset
        nextFullEventIndex = entity.rawIndex + 1
        TransmitterDAO.updateTransmitter(entity)
    }

    /**
     * The records of the advertisement from nextIndex on, when it holds that one.
     */
    fun getHistoriesFromBroadcast(nextIndex: Int, adHistories: List<AidexXHistoryEntity>): List<AidexXHistoryEntity> {
        // With nextIndex 42, offsets 40..45 give 42..45; offsets 43..45 give nothing, as 42 is
        // missing.
        val first = adHistories.indexOfFirst { it.timeOffset == nextIndex }
        return if (first < 0) emptyList() else adHistories.subList(first, adHistories.size)
    }

    private suspend fun saveCalibration() {
        val info = calibrationInfo ?: return
        // The calibration index moves only on a confirmed calibration, one per confirmation.
        entity.calIndex = nextCalIndex
        nextCalIndex = entity.calIndex + 1
        val calibration = CalibrateEntity().apply {
            deviceSn = entity.deviceSn
            sensorId = entity.sensorId
            referenceGlucose = info.intValue
            index = entity.calIndex
            timeOffset = info.timeOffset
            valid = 1
            uploadState = 1
            setEventTime(Date())
        }
        withContext(Dispatchers.IO) { HistoryDAO.insertCalHistoryListBlock(listOf(calibration)) }
        TransmitterDAO.updateTransmitter(entity)
    }

    private fun updateStatus() {
        // Only -1 counts as expired; -2, an unknown start or life, does not.
        isSensorExpired = getSensorRemainingTime() == -1
        val history = latestHistory
        val state = when {
            isSensorExpired -> SensorStatus.SENSOR_STATUS_EXPIRATION
            // No reading since the start counts as warm-up.
            history == null || isWarmingUp() -> SensorStatus.SENSOR_STATUS_WARMUP
            else -> SensorStatus.SENSOR_STATUS_NORMAL
        }
        // Warm-up left is 60 minus the latest record's time offset: no record gives 60, an offset
        // of 25 gives 35.
        val warmUp = if (state == SensorStatus.SENSOR_STATUS_WARMUP) 60 - (history?.timeOffset ?: 0) else null
        StatesManager.setState(SensorStatusEntity(state, warmUp, glucoseTrend, lastHistoryTime, glucose, history?.timeOffset))
    }

    override suspend fun savePair(callback: (suspend (Boolean) -> Unit)?) {
        val saved = TransmitterDAO.insertTransmitter(entity)
        if (saved) {
            // Becoming default attaches the data listener through TransmitterManager's setter;
            // clearing pair makes scans match this model as default.
            TransmitterManager.instance().default = this
            TransmitterManager.instance().pair = null
            // Its scan brings its new readings, apart from the discovery scan.
            CGMManager.instance().register()
        }
        // The callback hears the outcome whether or not it was stored.
        callback?.invoke(saved)
    }

    /**
     * Forgets the pairing and ends the link; this model hears no more of the transmitter.
     */
    override suspend fun clearPairInfo(callback: (() -> Unit)?) {
        // Removes every stored transmitter, not only this one.
        val cleared = TransmitterDAO.removeAllTransmitter()
        entity.deviceKey = null
        // Unhooked before disconnect(), so a DISCONNECT reply won't run onMessage and the abnormal
        // listener.
        controller?.setMessageCallback(null)
        disconnect()
        AidexBleAdapter.getInstance()?.isConnectState = false
        PairInfoClearedCallback(callback)(cleared)
    }

    override fun calibration(calibrationInfo: CalibrationInfo) {
        this.calibrationInfo = calibrationInfo
        getControllerProxy()?.setCalibration(calibrationInfo.intValue, calibrationInfo.timeOffset)
    }

    override fun saveRawHistoryFromConnect(data: ByteArray) {
        // Runs on mainScope because the save functions suspend.
        CGMManager.mainScope.launch { saveRawFromConnect(data) }
    }

    override fun saveBriefHistoryFromConnect(data: ByteArray) {
        CGMManager.mainScope.launch { saveBriefFromConnect(data) }
    }

    override fun isDataValid(): Boolean = isHistoryValid && !isSensorExpired

    /**
     * Calibration needs all four: pairing, an unexpired sensor, the device's allowance and a live
     * link.
     */
    override fun isAllowCalibration(): Boolean = getCalibrationState().run {
        isPaired && !isSensorExpired && deviceAllow && isConnected
    }

    override fun getCalibrationState(): CalibrationState {
        val connected = AidexBleAdapter.getInstance()?.isConnectState == true
        // Arguments in order: paired, expired, a reading past warm-up, a last reading under 6
        // hours old (5 h old gives true, 7 h old or none false), connected and its inverse.
        return CalibrationState(
            isPaired(),
            isSensorExpired,
            latestHistory != null && !isWarmingUp(),
            lastHistoryTime?.let { TimeUtils.currentMillis - it.time < 6 * 3_600_000L } == true,
            connected,
            !connected
        )
    }

    /**
     * A newer history in the advertisement is stored from it when it follows the stored ones,
     * else fetched over a link.
     */
    override fun handleAdvertisement(data: ByteArray, broadcastType: Int) {
        // Both advertisement times get the same current time.
        latestAdTime = TimeUtils.currentMillis
        latestReceiveAdTime = latestAdTime
        val histories = AidexXParser.getHistories(data)
        if (histories.isEmpty()) return
        // The newest offset the transmitter advertises, used to judge whether stored history lags
        // behind.
        targetEventIndex = histories.last().timeOffset
        val fresh = refreshHistoriesFromBroadcast(histories)
        val adapter = AidexBleAdapter.getInstance()
        if (fresh.isNotEmpty()) {
            CGMManager.mainScope.launch { saveBriefHistory(fresh) }
        } else if (targetEventIndex >= nextEventIndex && adapter?.isConnectState != true) {
            // With nothing fresh stored, a newest advertised offset at or past nextEventIndex (say
            // 55 against 42) and no link, message 1003 has the adapter connect, which then reads
            // the history.
            adapter?.workHandler?.sendEmptyMessage(1003)
        }
    }

    /**
     * Hours of sensor life left; -1 once it has expired, -2 while its start or life is unknown.
     */
    override fun getSensorRemainingTime(): Int? {
        // Life is counted in days: a life of 10 ends 864,000,000 ms after the start.
        val startTime = entity.sensorStartTime?.takeIf { entity.sensorLifeTime > 0 } ?: return -2
        val left = startTime.time + entity.sensorLifeTime * 86_400_000L - TimeUtils.currentMillis
        // Exactly zero left counts as expired; 30 h 40 min left gives 30, rounded down.
        return if (left <= 0) -1 else left.millisToHours(RoundingMode.DOWN)
    }

    override fun getGlucoseLevel(glucose: Float?): GlucoseLevel = when {
        // Strictly below hypo is LOW and strictly above hyper is HIGH; values equal to either
        // threshold, or null, are NORMAL.
        glucose != null && glucose < ThresholdManager.hypo -> GlucoseLevel.LOW
        glucose != null && glucose > ThresholdManager.hyper -> GlucoseLevel.HIGH
        else -> GlucoseLevel.NORMAL
    }
}
