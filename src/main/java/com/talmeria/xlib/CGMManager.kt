/*
 * Holds local-day date helpers, the glucose clamp bounds and the singleton CGMManager that fronts
 * the SDK. init posts the app secret to the server, and its callback chain ends in realInit, which
 * creates the AidexBleAdapter once and loads the paired transmitter on mainScope. Each device
 * operation first runs checkEnv, then registers an OperationObserver with MessageDistributor and
 * drives TransmitterManager's default or pairing transmitter; results reach the caller through
 * callback wrappers. The companion's context and mainScope are shared state that the BLE adapter
 * also uses.
 */
package com.talmeria.xlib

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LifecycleOwner
import cgat.Trends
import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.CommunicationAbnormalListener
import com.talmeria.xlib.ble.MessageDistributor
import com.talmeria.xlib.ble.OperationObserver
import com.talmeria.xlib.ble.device.OnDataChangeListener
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.calibrate.CalibrateUtil
import com.talmeria.xlib.ble.operation.pair.OnDeviceDiscoverListener
import com.talmeria.xlib.ble.operation.pair.PairUtil
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.db.queryHistoryByTimeRange
import com.talmeria.xlib.entity.CGMDataEntity
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.GlucoseTrendEntity
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.net.http.HttpUtil
import com.talmeria.xlib.receiver.TimeChangeReceiver
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.service.BtStateChangeReceiver
import com.talmeria.xlib.state.StatesManager
import com.microtechmd.blecomm.constant.AidexXOperation
import com.microtechmd.blecomm.controller.BleControllerProxy
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.codec.binary.Base64
import org.json.JSONObject

internal const val TAG: String = "CGM_LOG"
/**
 * getGlucoseTrends clamps every reading into GLUCOSE_LOW_LIMIT..GLUCOSE_UP_LIMIT (mg/dL) before
 * the statistics, so 30 counts as 36 and 500 counts as 450.
 */
internal const val GLUCOSE_UP_LIMIT = 450F
internal const val GLUCOSE_LOW_LIMIT = 36F

/**
 * Rounds up to whole days: 1 ms and 86400000 ms both give 1, 86400001 ms gives 2, and 0 gives 0.
 */
internal fun Long.millisToDays() =
    BigDecimal(this).divide(BigDecimal(86400000), RoundingMode.CEILING).toInt()

/**
 * Works on a Calendar copy in the default time zone, so the Date itself is unchanged; the result
 * is local midnight of the same day, which getGlucoseTrends uses as its day key.
 */
internal fun Date.getStart(): Calendar {
    val calendar = Calendar.getInstance().apply {
        time = this@getStart
    }
    calendar[Calendar.HOUR_OF_DAY] = calendar.getActualMinimum(Calendar.HOUR_OF_DAY)
    calendar[Calendar.MINUTE] = calendar.getActualMinimum(Calendar.MINUTE)
    calendar[Calendar.SECOND] = calendar.getActualMinimum(Calendar.SECOND)
    calendar[Calendar.MILLISECOND] = calendar.getActualMinimum(Calendar.MILLISECOND)
    return calendar
}

/**
 * Same as getStart but at the day's last millisecond, 23:59:59.999 local time.
 */
internal fun Date.getEnd(): Calendar {
    val calendar = Calendar.getInstance().apply {
        time = this@getEnd
    }
    calendar[Calendar.HOUR_OF_DAY] = calendar.getActualMaximum(Calendar.HOUR_OF_DAY)
    calendar[Calendar.MINUTE] = calendar.getActualMaximum(Calendar.MINUTE)
    calendar[Calendar.SECOND] = calendar.getActualMaximum(Calendar.SECOND)
    calendar[Calendar.MILLISECOND] = calendar.getActualMaximum(Calendar.MILLISECOND)
    return calendar
}

/**
 * Minutes since local midnight, 0 to 1439; 13:45 gives 13 * 60 + 45 = 825.
 */
internal fun Date.getMinuteOfDay(): Int {
    val calendar = Calendar.getInstance().apply {
        time = this@getMinuteOfDay
    }
    return calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]
}

/**
 * The SDK's entry point, one per process. Nothing works before init: the server must authorize
 * the app key, after which realInit readies the BLE side; each operation checks it (code 114).
 */
class CGMManager private constructor() {
    /**
     * init and realInit set context to the application context. mainScope runs on the main thread
     * and is also used by AidexBleAdapter to start device authorization.
     */
    companion object {
        var context: Context? = null
        val mainScope: CoroutineScope = MainScope()
        private val manager = CGMManager()

        fun instance(): CGMManager = manager
    }

    /**
     * No Pico model is known to this build, so the device authorization always counts.
     */
    val isPico = false

    /**
     * Read from StatesManager on every access rather than cached here.
     */
    val sensorStatus: SensorStatusEntity?
        get() = StatesManager.getCurrentStatus()

    /**
     * Kept here as well as handed to the current default transmitter's model, so it outlives that
     * model.
     */
    internal var dataChangeListener: OnDataChangeListener? = null
    internal var abnormalListener: CommunicationAbnormalListener? = null
    private var statusListener: ((SensorStatusEntity) -> Unit)? = null

    /**
     * Has the server authorize the app key (secret); the callback hears the outcome, after realInit
     * on success.
     */
    fun init(context: Context, secret: String, callback: OperationCallback?) {
        CGMManager.context = context.applicationContext
        val json = JSONObject().put("secret", secret).toString()
        HttpUtil.postAsync(Config.accountAuthorizationUrl, json,
            AccountAuthCallback(CGMManagerInitCallback(secret, this, context, callback)))
    }

    /**
     * Readies the BLE side and its receivers once, then loads the paired transmitter.
     */
    fun realInit(context: Context, callback: OperationCallback?) {
        CGMManager.context = context.applicationContext
        // The guard keeps the adapter and both receivers to a single creation; without it a second
        // realInit would register the Bluetooth and time-change receivers again.
        if (AidexBleAdapter.getInstance() == null) {
            AidexBleAdapter.create()
            BtStateChangeReceiver().register(context.applicationContext)
            context.applicationContext.registerReceiver(TimeChangeReceiver(), IntentFilter(Intent.ACTION_TIME_CHANGED))
        }
        // onSuccess runs on the main thread only after realInitLoadTransmitter returns.
        mainScope.launch {
            realInitLoadTransmitter()
            callback?.onSuccess()
        }
    }

    /**
     * Looks out for the paired transmitter.
     */
    fun register() {
        AidexBleAdapter.getInstance()?.startBtScan(true)
    }

    private fun checkEnv(callback: OperationCallback): Boolean {
        // A mutable flag that starts true, so CheckEnvCallback1 can change it; that callback runs
        // only when the context or the adapter is missing, and the caller proceeds only if the
        // flag is still true afterwards.
        val pass = Ref.BooleanRef().apply { element = true }
        if (context == null || AidexBleAdapter.getInstance() == null) CheckEnvCallback1(callback, pass).invoke()
        return pass.element
    }

    /** Null takes the listener off. */
    fun setSensorStatusChangeListener(listener: ((SensorStatusEntity) -> Unit)?) {
        // The old listener is removed before the new one is added, so only the latest stays
        // registered with StatesManager.
        statusListener?.let { StatesManager.removeStateChangeListener(it) }
        statusListener = listener
        listener?.let { StatesManager.addStateChangeListener(it) }
    }

    fun setOnDataChangeListener(listener: OnDataChangeListener?) {
        dataChangeListener = listener
        // With no default transmitter yet, the listener is only stored here.
        TransmitterManager.instance().default?.setDataChangeListener(listener)
    }

    fun setCommunicationAbnormalListener(listener: CommunicationAbnormalListener?) {
        abnormalListener = listener
    }

    /**
     * Transmitters the scans find reach the listener until the owner is destroyed.
     */
    fun setOnDeviceDiscoverListener(owner: LifecycleOwner?, listener: OnDeviceDiscoverListener) {
        // Replaces any earlier discovery listener in the adapter; a lifecycle observer is added on
        // every call.
        AidexBleAdapter.getInstance()?.setOnDeviceDiscover(DeviceDiscoverFilter(listener))
        owner?.lifecycle?.addObserver(DeviceDiscoverLifecycleObserver())
    }

    fun startDeviceScan() {
        // The discovery scan uses the false flag in the adapter's scan set, so stopDeviceScan ends
        // the BLE scan only if the periodic scan started by register is not also running.
        AidexBleAdapter.getInstance()?.startBtScan(false)
    }

    fun stopDeviceScan() {
        AidexBleAdapter.getInstance()?.stopBtScan(false)
    }

    /**
     * Pairs the transmitter with this serial number once a scan finds it and the server has
     * authorized it.
     */
    fun pair(deviceSn: String, callback: OperationCallback) {
        if (!checkEnv(callback)) return
        // The observer is registered before pairing starts, so PAIR and BT_NAME_SN_CHECK results
        // reach PairCallback1. Then the serial becomes the pairing target, and the scan lets
        // AidexBleAdapter see it, create its controller and request device authorization,
        // connecting only after that succeeds.
        MessageDistributor.instance().observer(
            OperationObserver(AidexXOperation.PAIR, AidexXOperation.BT_NAME_SN_CHECK, result = PairCallback1(callback))
        )
        context?.let { PairUtil.registerBondStateChangeReceiver(it) }
        TransmitterManager.instance().pair(deviceSn)
        AidexBleAdapter.getInstance()?.startBtScan(false)
    }

    fun pair(controller: BleControllerProxy, callback: OperationCallback) {
        pair(controller.sn, callback)
    }

    fun unpair(callback: OperationCallback) {
        if (!checkEnv(callback)) return
        // Code 108 means no default transmitter; code 3 means the model has no controller proxy.
        val model = TransmitterManager.instance().default ?: return callback.onFailure(108)
        MessageDistributor.instance().observer(OperationObserver(AidexXOperation.UNPAIR, result = UnpairCallback(callback)))
        model.getControllerProxy()?.unpair() ?: callback.onFailure(3)
    }

    /**
     * Has the transmitter drop its bond and forgets the pairing.
     */
    fun delete(callback: OperationCallback) {
        if (!checkEnv(callback)) return
        val model = TransmitterManager.instance().default ?: return callback.onFailure(108)
        MessageDistributor.instance().observer(OperationObserver(AidexXOperation.DELETE_BOND, result = DeleteResultCallback(callback)))
        model.getControllerProxy()?.deleteBond() ?: callback.onFailure(3)
    }

    /**
     * Starts the sensor on the paired transmitter.
     */
    fun newSensor(callback: OperationCallback) {
        if (!checkEnv(callback)) return
        // Reports 108 when there is no default transmitter.
        TransmitterManager.instance().default?.newSensor(NewSensorForwardCallback1(callback)) ?: callback.onFailure(108)
    }

    /**
     * value: reference glucose in mg/dL.
     */
    fun calibrate(value: Int, callback: OperationCallback) {
        if (!checkEnv(callback)) return
        // The value is passed on unchecked; CalibrateUtil decides whether it is acceptable.
        CalibrateUtil.calibrate(value, callback)
    }

    /**
     * Takes over the pairing that another device's getPairInformation gave as sensorPairingKey.
     */
    fun setSensorPairingKey(key: String, callback: OperationCallback) {
        if (!checkEnv(callback)) return
        val done = SensorPairingKeyCallback(callback)
        mainScope.launch {
            // The key decrypts to JSON in which sn and key are required, while name and mac may be
            // missing. Any exception, such as a bad key, a non-JSON text or a missing field,
            // counts as not saved instead of propagating.
            val saved = try {
                val info = JSONObject(AesUtil.decrypt(key))
                TransmitterDAO.insertTransmitter(SensorEntity(info.getString("sn")).apply {
                    deviceName = info.optString("name")
                    deviceMac = info.optString("mac")
                    deviceKey = Base64.decodeBase64(info.getString("key"))
                })
            } catch (e: Exception) {
                false
            }
            // Success also needs the reload to yield a default transmitter, so a stored record
            // that does not load still reports failure.
            if (saved) TransmitterManager.instance().loadTransmitter()
            done(saved && TransmitterManager.instance().default != null)
        }
    }

    /**
     * The stored pairing, with its sensorPairingKey; null when none is stored.
     */
    suspend fun getPairInformation(): SensorEntity? = TransmitterDAO.getPairedTransmitter(TransmitterDAO.TYPE_OUT)

    /**
     * False when realInit has not created the adapter.
     */
    fun isOnConnectStates(): Boolean = AidexBleAdapter.getInstance()?.isConnectState == true

    /**
     * Times of the device's first and last stored glucose record, or nulls when none is stored.
     */
    fun getHistoryTimeRange(deviceSn: String): Pair<Date?, Date?> = HistoryDAO.queryHistoryTimeRange(deviceSn)

    /**
     * Stored records of the device from start to end, both inclusive.
     */
    suspend fun getCGMHistoryByTimeRange(deviceSn: String, start: Date, end: Date): CGMDataEntity =
        withContext(Dispatchers.IO) { HistoryDAO.queryHistoryByTimeRange(deviceSn, start, end) }

    /**
     * Statistics of the valid readings against the target range low..high (mg/dL), readings held
     * within GLUCOSE_LOW_LIMIT..GLUCOSE_UP_LIMIT and taken per local day in time order.
     */
    fun getGlucoseTrends(list: List<CGMHistoryEntity>, low: Float, high: Float): GlucoseTrendEntity {
        // Invalid or incomplete readings are dropped, the rest are sorted, then grouped by local
        // midnight; groupBy keeps the sorted order, so days stay in time order. Readings at 23:50
        // and 00:10 fall into two days, and a day of 30, 120 and 500 becomes [36.0, 120.0, 450.0].
        val days = list.filter { it.isGlucoseIsValid() && it.glucose != null && it.timestamp != null }
            .sortedWith(GlucoseTrendComparator())
            .groupBy { Date(it.timestamp!!).getStart().timeInMillis }
            .values.map { day ->
                day.map { it.glucose!!.toFloat().coerceIn(GLUCOSE_LOW_LIMIT, GLUCOSE_UP_LIMIT).toDouble() }.toDoubleArray()
            }
        // Trends.compute gets one array per day and the target range as doubles.
        val trends = Trends.compute(days.toTypedArray(), low.toDouble(), high.toDouble())
        // The field names differ from the statistics they carry: hba1c takes the estimated HbA1c,
        // and lpt, mpt and hpt take the shares below, inside and above the range.
        return GlucoseTrendEntity().apply {
            mbg = trends.mbg
            hba1c = trends.ehba1c
            gmiPercentage = trends.gmiPercentage
            gmiMmolPerMol = trends.gmiMmolPerMol
            lpt = trends.below
            mpt = trends.inRange
            hpt = trends.above
            lbgi = trends.lbgi
            dailyPrctile10 = trends.prctile10
            dailyPrctile25 = trends.prctile25
            dailyPrctile50 = trends.prctile50
            dailyPrctile75 = trends.prctile75
            dailyPrctile90 = trends.prctile90
            sdbg = trends.sd
            cv = trends.cv
        }
    }
}
