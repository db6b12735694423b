/*
 * Bridges a CGM SDK (CGMManager and TransmitterManager) to React Native JavaScript: SDK
 * initialisation, sensor pairing and unpairing, calibration, history and glucose-trend queries,
 * nearby scanning, a reconnect lease and foreground-service control. Bridge instances share one
 * process-wide SDK, so the companion object keeps the shared state, mostly under initLock: an init
 * state machine with a generation counter and watchdog, a weak registry of live modules, and the
 * elected event owner. SDK listeners are registered once per process and send events through
 * emitToOwner, which passes them to the current owner's emitEvent or counts them as dropped in
 * SharedPreferences for readAndClearDroppedEvents. Listeners are bound only after a successful
 * init, so JavaScript must call init before it can expect events. Pairing state is shared as well,
 * and a session counter stops timers from a superseded pair call from acting.
 */
package com.ellelor.HuTang.weitai

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ellelor.HuTang.MainActivity
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.device.DeviceModel.GlucoseTrend
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.CGMDataEntity
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.util.LogListener
import com.talmeria.xlib.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Per-instance state is only the election sequence number, the date formatter and deviceSN;
 * everything that talks to the SDK goes through companion fields shared by all bridges.
 */
class WeitaiModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    // 本实例的全局自增序号，用于选举事件接收者(序号大者优先)
    private val instanceSeq = instanceSeqGen.incrementAndGet()

    /**
     * Runs after instanceSeq has been assigned, because property initialisers and init blocks run
     * in declaration order. Registering through a WeakReference means the registry never keeps a
     * torn-down bridge reachable.
     */
    init {
        // 进程级保存 Application Context，供无存活接收者时持久化丢弃事件计数。
        appContext = reactContext.applicationContext
        // 登记本实例，顺手清掉已回收的条目。
        synchronized(initLock) {
            liveModules.removeAll { it.get() == null }
            liveModules.add(WeakReference(this))
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so formatWallClock and parseWallClock both lock on this
     * instance before touching it; the pattern is a 24-hour local wall-clock time with no zone
     * suffix.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    private var deviceSN = "none";

    /**
     * After 70 s without an SDK answer, calibrate replies with code 920 through the same reply
     * handler as a real result.
     */
    private val CALIBRATE_TIMEOUT_MS = 70_000L

    /** 全进程 init 状态机:CGMManager 是进程级单例,各 bridge 实例的 init 调用在此仲裁。 */
    enum class InitState { IDLE, INITIALIZING, INITIALIZED, FAILED }
    /**
     * Process-wide state survives bridge reloads; mutable lists and non-volatile fields are read
     * and written under initLock, apart from the pairing fields, which are volatile.
     */
    companion object {
        /**
         * The first module gets sequence 1 and each later one a larger number, so the most
         * recently created live bridge wins the owner election.
         */
        private val instanceSeqGen = AtomicLong(0L)
        private val initLock = Any()
        @Volatile private var initState: InitState = InitState.IDLE
        /**
         * Incremented each time a new vendor init is started. Example: attempt 1 times out and
         * settles gen 1 as FAILED, attempt 2 bumps to gen 2, and a late settlement carrying gen 1
         * is then discarded by settleInit.
         */
        private var initGeneration = 0L
        // init 看门狗:超时仍未结算则判定本次 init 失败
        private var initWatchdog: Handler? = null
        /**
         * Sixty seconds; after that an INITIALIZING generation that has had no settlement is
         * forced to FAILED with result -2.
         */
        private const val INIT_WATCHDOG_MS = 60_000L
        // 等待 init 结果的回调队列，用弱引用记住排队的模块实例。
        private val initWaiters = mutableListOf<Pair<WeakReference<WeitaiModule>, Callback>>()
        // 全部已登记的 bridge 模块(弱引用)。
        private val liveModules = mutableListOf<WeakReference<WeitaiModule>>()
        // 当前事件接收者(弱引用)
        @Volatile private var listenerOwnerRef: WeakReference<WeitaiModule>? = null
        /**
         * Reading goes through the weak reference, so a collected owner reads as null and
         * emitToOwner counts the event as dropped instead of emitting.
         */
        private var listenerOwner: WeitaiModule?
            get() = listenerOwnerRef?.get()
            set(v) {
                listenerOwnerRef = if (v == null) null else WeakReference(v)
            }
        // SDK 全局 listener 在进程内只注册一次
        private var processListenersRegistered = false
        // Application Context,用于 emitToOwner 无接收者时把丢弃累计持久化。
        private var appContext: Context? = null
        /**
         * The file holds one count_<eventName> long per event plus firstAt and lastAt in epoch
         * milliseconds.
         */
        private const val DROP_PREFS = "weitai_dropped_emits"

        // 配对状态(跨 bridge 实例共享)
        @Volatile var pairResult = "none"
        /**
         * When the 30 s check finds this true with no outcome, pair waits a further 20 s instead
         * of failing at once.
         */
        @Volatile var isPairingStarted = false
        /**
         * Set by pair only when an activity is available, and cleared by its failure paths, so a
         * new pair call can be rejected as a duplicate (912) while this is set.
         */
        @Volatile var isPairInFlight = false
        @Volatile private var pairInFlightSince = 0L
        /**
         * Each pair call takes the next value and its closures compare against it, so work
         * scheduled by an older call returns without touching state or callbacks.
         */
        @Volatile var pairSession = 0
        private const val PAIR_RECLAIM_MS = 60_000L

        /**
         * 持久累计一次丢弃。失败一律吞掉（统计是 best-effort，不影响事件流）。
         */
        private fun recordDroppedEmit(ctx: Context?, event: String) {
            // Each drop increments count_<event>; firstAt is written only while it is still zero
            // and lastAt on every drop. A null context returns without recording, and apply()
            // writes asynchronously.
            try {
                val sp = ctx?.getSharedPreferences(DROP_PREFS, Context.MODE_PRIVATE) ?: return
                val now = System.currentTimeMillis()
                val editor = sp.edit()
                    .putLong("count_$event", sp.getLong("count_$event", 0L) + 1)
                if (sp.getLong("firstAt", 0L) == 0L) editor.putLong("firstAt", now)
                editor.putLong("lastAt", now).apply()
            } catch (e: Throwable) {
                Log.w("WeitaiModule", "recordDroppedEmit failed", e)
            }
        }

        /**
         * 事件统一 emit 入口：只交给当前事件接收者；无接收者时改为持久计数。
         */
        fun emitToOwner(eventName: String, params: WritableMap) {
            // The weak reference is read once into a local, so the null check and the emit use the
            // same instance.
            val owner = listenerOwner
            if (owner == null) {
                recordDroppedEmit(appContext, eventName)
                return
            }
            // The owner can still count the event as dropped itself if its bridge lost its active
            // instance after it was elected.
            owner.emitEvent(eventName, params)
        }

        /** 在进程存续期内跨 bridge 实例共享。 */
        var pairHandler: Handler? = null
        /**
         * Created lazily by getNearbyScanner and kept across bridges; only the owner's destruction
         * stops it.
         */
        private var sharedNearbyScanner: WeitaiNearbyScanner? = null

        /** 重新选举事件接收 bridge(存活且序号最大者胜出)。须持有 initLock 调用。 */
        private fun electListenerOwner() {
            // Example: live modules with seq 1 and 3 where seq 3 reports no active instance leaves
            // seq 1 as owner; if none is alive the owner becomes null and later events are counted
            // as dropped.
            liveModules.removeAll { it.get() == null }
            val candidate = liveModules
                .mapNotNull { it.get() }
                .filter { it.isBridgeAlive() }
                .maxByOrNull { it.instanceSeq }
            listenerOwner = candidate
            Log.i("WeitaiModule", "重新选举事件接收者 → ${candidate?.instanceSeq ?: "无"}")
        }
    }

    /**
     * Any exception counts as not alive, so a broken context can never be elected owner.
     */
    private fun isBridgeAlive(): Boolean = try {
        reactApplicationContext.hasActiveReactInstance()
    } catch (t: Throwable) {
        false
    }

    /** 把事件接收者登记为本 bridge，并在进程内首次调用时注册全局 SDK listener。 */
    private fun bindBridgeListeners() {
        // Ownership moves here when there is no owner, the owner is dead, or this bridge's seq is
        // at least the owner's. Example: owner seq 3 still alive and bridge 2 binds, so the owner
        // stays 3.
        synchronized(initLock) {
            val cur = listenerOwner
            if (cur == null || !cur.isBridgeAlive() || instanceSeq >= cur.instanceSeq) {
                listenerOwner = this
            }
            // The flag is flipped inside the lock before registering, so two bridges binding at
            // once cannot both register. The SDK listeners route through emitToOwner, so they need
            // not be replaced when ownership changes.
            if (processListenersRegistered) return
            processListenersRegistered = true
        }

        // This lambda keeps the first binding instance for sensorStatusCode, glucoseTrendCode and
        // formatWallClock, but its events always go through emitToOwner to whichever bridge
        // currently owns.
        CGMManager.instance().setSensorStatusChangeListener { sensorStatusEntity ->
            println("except:传感器状态监听1：$sensorStatusEntity")
            val params = Arguments.createMap()
            // 逐字段映射，为 null 的可空字段跳过。
            params.putInt("status", sensorStatusCode(sensorStatusEntity.state))
            // isPaired is a nullable Boolean; both null and false map to 0.
            params.putInt("pairingValid", if (sensorStatusEntity.isPaired == true) 1 else 0)
            sensorStatusEntity.warmUpRemainTime?.let { params.putInt("warmUpRemainMinutes", it) }
            sensorStatusEntity.remainHour?.let { params.putInt("lifeRemainHours", it) }
            sensorStatusEntity.glucoseTrend?.let { params.putInt("glucoseTrend", glucoseTrendCode(it)) }
            sensorStatusEntity.glucose?.let { params.putDouble("currentGlucose", it.toDouble()) }
            // The reading time is rendered in the device's current default zone, the same format
            // parseWallClock expects back.
            sensorStatusEntity.glucoseTime?.let { params.putString("currentGlucoseTime", formatWallClock(it)) }
            println("except:传感器状态监听：${params.toString()}")
            emitToOwner("CGMWT_SENSOR_STATUS", params)

        }

        CGMManager.instance().setOnDataChangeListener(BridgeDataChangeListener())
        registerCommAbnormalListener()//注册连接失败监听

        // Every SDK log line goes to logcat at error level and to JavaScript as CGMWT_SDK_LOG; the
        // catch keeps a failed map build or emit from throwing back into the SDK's logger.
        LogUtil.setLogListener(object : LogListener {
            override fun onLog(log: String) {
                Log.e("wtsdk_log", log)
                try {
                    val params = Arguments.createMap()
                    params.putString("raw", log)
                    params.putString("time", formatWallClock(Date()))
                    params.putString("platform", "android")
                    params.putString("sdkVersion", "unknown")
                    emitToOwner("CGMWT_SDK_LOG", params)
                } catch (e: Exception) {
                    Log.w("WeitaiModule", "emit sdk log failed", e)
                }
            }
        })
    }

    /**
     * 为本次 INITIALIZING 周期 arm 一个看门狗：厂商 init 迟迟不回调时落 FAILED 放行重试。
     * 世代匹配才触发，避免误伤下一周期。
     */
    private fun armInitWatchdog(gen: Long) {
        // Cancels any runnable left from an earlier generation before arming, so only one watchdog
        // is pending at a time. init calls this while holding initLock.
        initWatchdog?.removeCallbacksAndMessages(null)
        val h = Handler(Looper.getMainLooper())
        initWatchdog = h
        h.postDelayed({
            // The generation check means a watchdog from an attempt that has already settled, or
            // been superseded, does nothing when it fires.
            val stillPending = synchronized(initLock) {
                initState == InitState.INITIALIZING && initGeneration == gen
            }
            if (stillPending) {
                Log.e(
                    "WeitaiModule",
                    "厂商 init 超过 ${INIT_WATCHDOG_MS}ms 未回调(gen=$gen),判定该次调用已死,落 FAILED 放行重试",
                )
                // Waiters receive -2 to tell a watchdog timeout apart from init's
                // synchronous-throw result of -1.
                settleInit(InitState.FAILED, -2, gen)
            }
        }, INIT_WATCHDOG_MS)
    }

    /** 终态结算:把结果广播给全部等待者,再清队列。 */
    fun settleInit(state: InitState, result: Any, gen: Long) {
        // Waiters are copied and cleared under the lock, then served after it is released, so
        // JavaScript callbacks do not run while initLock is held. A waiter whose module was
        // collected still gets its callback but no listener binding.
        val waiters: List<Pair<WeakReference<WeitaiModule>, Callback>>
        synchronized(initLock) {
            if (gen != initGeneration) {
                // 世代不匹配:过期的结算,丢弃。
                Log.w("WeitaiModule", "忽略过期 init 结算 gen=$gen(当前 $initGeneration)")
                return
            }
            initWatchdog?.removeCallbacksAndMessages(null)
            initWatchdog = null
            // FAILED, like IDLE, falls into init's else branch, so the next init call starts a
            // fresh generation.
            initState = state
            waiters = initWaiters.toList()
            initWaiters.clear()
        }
        // 成功则给排队等待者各自绑定一次 listener。
        waiters.forEach { (moduleRef, cb) ->
            if (state == InitState.INITIALIZED) {
                try {
                    moduleRef.get()?.bindBridgeListeners()
                } catch (t: Throwable) {
                    Log.w("WeitaiModule", "bindBridgeListeners for waiter failed", t)
                }
            }
            try {
                // result is passed through unchanged: -1 or -2 from this class's failure paths, or
                // whatever InitOperationCallback supplies.
                cb.invoke(result)
            } catch (t: Throwable) {
                Log.w("WeitaiModule", "init callback invoke failed", t)
            }
        }
    }

    /**
     * Setting the zone on every call makes a device time-zone change take effect without
     * recreating the formatter.
     */
    internal fun formatWallClock(date: Date): String = synchronized(formatter) {
        // 每次按当前 JVM 默认时区格式化。
        formatter.timeZone = TimeZone.getDefault()
        formatter.format(date)
    }

    /**
     * SimpleDateFormat.parse(String) throws ParseException on malformed text, and the history and
     * trend methods turn that into a promise rejection through their catch blocks.
     */
    private fun parseWallClock(text: String): Date? = synchronized(formatter) {
        formatter.timeZone = TimeZone.getDefault()
        formatter.parse(text)
    }

    /**
     * Installs a new CommAbnormalListener each time; it is called from bindBridgeListeners, from
     * JavaScript through ensureCommAbnormalListener and after each pair scan starts, so the latest
     * registration replaces the earlier one.
     */
    private fun registerCommAbnormalListener() {
        try {
            val manager = CGMManager.instance()
            manager.setCommunicationAbnormalListener(CommAbnormalListener())
        } catch (e: Exception) {
            Log.w("WeitaiModule", "registerCommAbnormalListener failed", e)
        }
    }

    /** 供 JS 端补注册原生连接异常监听。 */
    @ReactMethod
    fun ensureCommAbnormalListener() {
        UiThreadUtil.runOnUiThread {
            registerCommAbnormalListener()
        }
    }

    /**
     * init（幂等 + 并发仲裁）：已初始化则直接绑定 listener 并返回成功；初始化中则排队；
     * 否则由本 bridge 发起厂商 init。
     */
    @ReactMethod
    fun init(callback: Callback) {
        // Runs on the UI thread under initLock. INITIALIZED answers "onSuccess" at once after
        // binding; INITIALIZING queues the callback; IDLE or FAILED starts a new generation,
        // queues this caller too and arms the watchdog, so the starter is answered by settleInit
        // like any other waiter.
        UiThreadUtil.runOnUiThread {
            synchronized(initLock) {
                when (initState) {
                    InitState.INITIALIZED -> {
                        // SDK 已 init,跳过厂商 init,但仍把 listener 绑到本 bridge。
                        Log.i("WeitaiModule", "SDK 已初始化,跳过厂商 init(但仍要绑定本 bridge 的 listener)")
                        bindBridgeListeners()
                        callback.invoke("onSuccess")
                        return@runOnUiThread
                    }
                    InitState.INITIALIZING -> {
                        // 排队等待正在进行的 init 结果。
                        initWaiters.add(WeakReference(this) to callback)
                        return@runOnUiThread
                    }
                    else -> {
                        // 首个 / FAILED 重试 → 本 bridge 发起 init,其余排队
                        initState = InitState.INITIALIZING
                        initGeneration++
                        initWaiters.add(WeakReference(this) to callback)
                        armInitWatchdog(initGeneration)
                    }
                }
            }
            // Only the bridge that started a generation gets this far. It captures that generation
            // for InitOperationCallback and for the catch below.
            val myGen = synchronized(initLock) { initGeneration }
            try {
                CGMManager.instance().init(reactApplicationContext, "YOUR_WEITAI_SDK_KEY", InitOperationCallback(this, myGen))
            } catch (t: Throwable) {
                // CGMManager.init 同步抛错:判定本次失败并放行重试。
                Log.e("WeitaiModule", "CGMManager.init threw", t)
                // Settling here releases the queue immediately instead of leaving it for the
                // watchdog.
                settleInit(InitState.FAILED, -1, myGen)
            }
        }
    }

    /**
     * This and the next two methods are thin wrappers around WeitaiCgmForegroundService; failures
     * are only logged, and JavaScript gets no result.
     */
    @ReactMethod
    fun startCgmForegroundService() {
        try {
            WeitaiCgmForegroundService.start(reactApplicationContext)
        } catch (e: Exception) {
            Log.e("WeitaiModule", "startCgmForegroundService", e)
        }
    }

    @ReactMethod
    fun setCgmForegroundNotice(text: String?) {
        try {
            WeitaiCgmForegroundService.notice(reactApplicationContext, text)
        } catch (e: Exception) {
            Log.e("WeitaiModule", "setCgmForegroundNotice", e)
        }
    }

    @ReactMethod
    fun stopCgmForegroundService() {
        try {
            WeitaiCgmForegroundService.stop(reactApplicationContext)
        } catch (e: Exception) {
            Log.e("WeitaiModule", "stopCgmForegroundService", e)
        }
    }

    /**
     * JavaScript relies on these numbers in CGMWT_SENSOR_STATUS events, so renumbering breaks
     * consumers; an exhaustive when on the enum also stops compiling if the SDK adds a trend
     * value.
     */
    private fun glucoseTrendCode(t: GlucoseTrend): Int = when (t) {
        GlucoseTrend.UNKNOWN -> 0
        GlucoseTrend.FAST_UP -> 1
        GlucoseTrend.UP -> 2
        GlucoseTrend.SLOW_UP -> 3
        GlucoseTrend.STEADY -> 4
        GlucoseTrend.SLOW_FALL -> 5
        GlucoseTrend.FALL -> 6
        GlucoseTrend.FAST_FALL -> 7
    }

    /**
     * Fixed codes 0 to 10 sent as the status field of CGMWT_SENSOR_STATUS; like glucoseTrendCode,
     * it must list every SDK value to compile.
     */
    private fun sensorStatusCode(s: SensorStatus): Int = when (s) {
        SensorStatus.SENSOR_STATUS_NOT_EXIST -> 0
        SensorStatus.SENSOR_STATUS_NORMAL -> 1
        SensorStatus.SENSOR_STATUS_STABLING -> 2
        SensorStatus.SENSOR_MALFUNCTION -> 3
        SensorStatus.SENSOR_STATUS_REPLACE_0 -> 4
        SensorStatus.SENSOR_STATUS_REPLACE_1 -> 5
        SensorStatus.SENSOR_STATUS_NEW_SENSOR -> 6
        SensorStatus.SENSOR_STATUS_WARMUP -> 7
        SensorStatus.SENSOR_STATUS_EXPIRATION -> 8
        SensorStatus.DEVICE_BATTERY_LOW -> 9
        SensorStatus.SENSOR_STATUS_DATA_NOT_VALID -> 10
    }

    /** 默认 CGM 设备是否在线。查询异常按"未连"处理。 */
    @ReactMethod
    fun isConnected(callback: Callback) {
        // Both the query and the reply are guarded separately, so a failed query still answers
        // false and a failed reply is only logged.
        UiThreadUtil.runOnUiThread {
            val connected = try {
                CGMManager.instance().isOnConnectStates()
            } catch (e: Exception) {
                Log.w("WeitaiModule", "isConnected query failed", e)
                false
            }
            try {
                callback.invoke(connected)
            } catch (e: Exception) {
                Log.w("WeitaiModule", "isConnected reply failed", e)
            }
        }
    }

    /**
     * 把默认设备的 nextEventIndex 调到 max(targetEventIndex, 最新历史 timeOffset) - 2，
     * 仅在游标落后于该值时调高；结果(before/after/target 或 error)回传 JS。
     */
    @ReactMethod
    fun nudgeBriefIndex(callback: Callback) {
        // Example: targetEventIndex 100 and latest history timeOffset 105 give maxIdx 105 and
        // newIdx 103; nextEventIndex 90 becomes 103 and JavaScript gets before 90, after 103,
        // target 103. If the cursor is already 103 or more the answer is no-gap, and if maxIdx is
        // 2 or less the answer is no-broadcast-index.
        UiThreadUtil.runOnUiThread {
            val result = Arguments.createMap()
            try {
                val device = TransmitterManager.instance().default
                if (device == null) {
                    result.putString("error", "no-default-model")
                } else {
                    val before = device.nextEventIndex
                    val maxIdx = maxOf(
                        device.targetEventIndex,
                        device.latestHistory?.timeOffset ?: 0,
                    )
                    val newIdx = maxIdx - 2
                    if (newIdx <= 0) {
                        result.putString("error", "no-broadcast-index")
                        result.putInt("before", before)
                    } else if (before >= newIdx) {
                        result.putString("error", "no-gap")
                        result.putInt("before", before)
                        result.putInt("target", newIdx)
                    } else {
                        device.nextEventIndex = newIdx
                        result.putInt("before", before)
                        // after is read back from the device model rather than copied from newIdx,
                        // so it reports the value the model actually holds.
                        result.putInt("after", device.nextEventIndex)
                        result.putInt("target", newIdx)
                    }
                }
            } catch (e: Exception) {
                Log.w("WeitaiModule", "nudgeBriefIndex failed", e)
                result.putString("error", e.message ?: "exception")
            }
            try {
                callback.invoke(result)
            } catch (e: Exception) {
                Log.w("WeitaiModule", "nudgeBriefIndex reply failed", e)
            }
        }
    }

    /** 重连互斥锁申请；timeoutMs<=0 时使用默认租期 45s。 */
    @ReactMethod
    fun acquireReconnectLock(timeoutMs: Int, callback: Callback) {
        // Runs on the calling thread, not the UI thread. Example: timeoutMs 0 or -5 gives a 45000
        // ms lease, and 10000 gives 10000 ms; a thrown exception answers false.
        val leaseMs = if (timeoutMs > 0) timeoutMs.toLong() else 45_000L
        try {
            callback.invoke(WeitaiReconnectGate.tryAcquire(leaseMs))
        } catch (e: Exception) {
            Log.w("WeitaiModule", "acquireReconnectLock failed", e)
            callback.invoke(false)
        }
    }

    @ReactMethod
    fun releaseReconnectLock() {
        try {
            WeitaiReconnectGate.release()
        } catch (e: Exception) {
            Log.w("WeitaiModule", "releaseReconnectLock failed", e)
        }
    }

    @ReactMethod
    fun newSensor(callback: Callback) {
        UiThreadUtil.runOnUiThread {
            CGMManager.instance().newSensor(NewSensorOperationCallback(callback))
        }
    }

    @ReactMethod
    fun calibrate(value: Int, callback: Callback) {
        UiThreadUtil.runOnUiThread {
            // The timeout runnable and CalibrateOperationCallback both call the same
            // CalibrateReplyHandler, which is given the shared flag and the timeout handler.
            val delivered = AtomicBoolean(false)
            val timeoutHandler = Handler(Looper.getMainLooper())
            val onceCallback = CalibrateReplyHandler(delivered, timeoutHandler, callback)
            // SDK 偶发不回调，兜底超时
            timeoutHandler.postDelayed({
                // The reply arrives as an argument array of code 920 and a message.
                onceCallback(arrayOf<Any?>(920, "calibrate timeout"))
            }, CALIBRATE_TIMEOUT_MS)
            CGMManager.instance().calibrate(value, CalibrateOperationCallback(onceCallback))
        }
    }

    /**
     * Callback codes seen here: 912 for a duplicate call while one is in flight, 911 for a missing
     * activity, a scan that cannot start or a timeout. A success or other failure is left to
     * PairDeviceDiscoverListener.
     */
    @ReactMethod
    fun pair(deviceSN: String, callback: Callback) {
        // 在飞(≤上限)→去重忽略。超上限视为卡死:停止扫描并复位,放行本次调用。
        if (isPairInFlight) {
            // Example: a call 10 s after the in-flight call started is answered 912, while one 65
            // s after stops the scan and takes over.
            if (System.currentTimeMillis() - pairInFlightSince < PAIR_RECLAIM_MS) {
                println("except:pair 进行中,忽略重复调用 sn=$deviceSN")
                callback.invoke(912); return
            }
            println("except:pair 疑似卡死(>60s),强制复位 sn=$deviceSN")
            UiThreadUtil.runOnUiThread { try { CGMManager.instance().stopDeviceScan() } catch (t: Throwable) { Log.w("WeitaiModule","stopDeviceScan on stuck pair reset failed",t) } }
            isPairInFlight = false
        }
        // Drops the 30 s and 20 s timers of the previous call; the session check inside them is a
        // second guard for a runnable that is already running.
        pairHandler?.removeCallbacksAndMessages(null)

        // 重置状态变量，确保这次 pair 调用有效
        pairResult = "none"
        isPairingStarted = false
        val mySession = ++pairSession
        println("except:线程1：" + Thread.currentThread().name)
        val activity = MainActivity.mainActivity
        if (activity != null) {
            // The in-flight flag and its start time are set only on the activity path, so the
            // no-activity branch never blocks later calls.
            isPairInFlight = true
            pairInFlightSince = System.currentTimeMillis()
            activity.runOnUiThread {
                println("except:线程22：" + Thread.currentThread().name)
                // The discover listener gets the session, SN, module and callback so that it can
                // answer this call.
                CGMManager.instance().setOnDeviceDiscoverListener(
                    MainActivity.mainActivity,
                    PairDeviceDiscoverListener(mySession, deviceSN, this, callback),
                )

                // 启动扫描
                try {
                    CGMManager.instance().startDeviceScan()
                } catch (t: Throwable) {
                    // 扫描未能发起:本会话直接判失败并释放在飞标记
                    Log.w("WeitaiModule", "startDeviceScan threw", t)
                    // A scan failure answers only if no newer pair call has started since, so it
                    // cannot reset another call's flags.
                    if (mySession == pairSession) {
                        pairResult = "onFailure"
                        isPairingStarted = false
                        isPairInFlight = false
                        callback.invoke(911)
                    }
                    return@runOnUiThread
                }
                registerCommAbnormalListener()

                // 初始化 Handler
                pairHandler = Handler(Looper.getMainLooper())

                // 定时检查：30 秒后判断是否配对成功
                pairHandler!!.postDelayed({
                    if (mySession != pairSession) return@postDelayed
                    println("except:30秒超时检查，pairResult=$pairResult, isPairingStarted=$isPairingStarted")
                    // If pairResult already holds an outcome, this check does nothing and leaves
                    // the flags as the outcome path set them.
                    if ("none" == pairResult && !isPairingStarted) {
                        // 情况 1：未成功、设备未开始配对 → 明确失败
                        pairResult = "onFailure"
                        isPairingStarted = false
                        isPairInFlight = false
                        CGMManager.instance().stopDeviceScan()
                        callback.invoke(911)
                        println("except:30秒超时，未发现设备或未开始配对")
                    } else if ("none" == pairResult && isPairingStarted) {
                        // 情况 2：未成功、已开始配对 → 再等 20 秒作为兜底
                        println("except:设备已发现，配对进行中，再等待至多20s兜底...")
                        // Together with the first delay this caps a pair that has started pairing
                        // at about 50 s in total.
                        pairHandler?.postDelayed({
                            // 依旧没有结果，再判超时
                            if (mySession != pairSession) return@postDelayed
                            if ("none" == pairResult) {
                                pairResult = "onFailure"
                                isPairingStarted = false
                                isPairInFlight = false
                                CGMManager.instance().stopDeviceScan()
                                callback.invoke(911)
                                println("except:配对进行中超过总上限(约50s)，兜底判超时911")
                            }
                        }, 20 * 1000L)  // 总上限
                    }
                }, 30 * 1000L)  // 首次检查


            }
        } else {
            // Answers 911 immediately without touching the pairing flags or scanning.
            println("except:pair 时无可用 Activity")
            callback.invoke(911)
        }
    }

    @ReactMethod
    fun setSensorPairingKey(key: String?, callback: Callback) {
        // A null or empty key is refused with "emptyKey" before any SDK call.
        if (key.isNullOrEmpty()) {
            callback.invoke("emptyKey")
            return
        }
        // The package qualifier makes the call go to the top-level function of the same name;
        // unqualified inside the class, it would resolve to this member method.
        CoroutineScope(Dispatchers.Main).launch { com.ellelor.HuTang.weitai.setSensorPairingKey(key, callback) }
    }

    @ReactMethod
    fun unpair(callback: Callback) {
        UiThreadUtil.runOnUiThread {
            // Both unpair and delete call the SDK on the UI thread and let their callback wrappers
            // answer JavaScript.
            CGMManager.instance().unpair(UnpairCallback(callback))
        }
    }

    @ReactMethod
    fun delete(callback: Callback) {
        UiThreadUtil.runOnUiThread {
            CGMManager.instance().delete(DeleteOperationCallback(callback))
        }
    }

    @ReactMethod
    fun getPairInformation(callback: Callback) {
        CoroutineScope(Dispatchers.Main).launch { readPairInformation(callback, this@WeitaiModule) }
    }

    @ReactMethod
    fun getHistoryTimeRangeP(deviceSn: String, promise: Promise) {
        CoroutineScope(Dispatchers.Main).launch {
            readHistoryTimeRange(deviceSn, this@WeitaiModule, promise)
        }
    }

    /**
     * 合并 历史+追爆，同 timeOffset 以追爆覆盖历史，按降序返回
     */
    private fun mergeList(
        historyList: List<CGMHistoryEntity>?,
        bufferList: List<CGMHistoryEntity>?): List<CGMHistoryEntity>? {

        // If only one list is present it is returned unchanged and unsorted; only a real merge is
        // sorted. Example: history offsets 10, 11, 12 and buffer 12, 13 give 13, 12 (buffer
        // entry), 11, 10; within one list, a later entry with the same offset replaces an earlier
        // one.
        if (historyList == null && bufferList == null) return null
        if (historyList == null) return bufferList
        if (bufferList == null) return historyList

        val historyMap = HashMap<String, CGMHistoryEntity>()

        for (history in historyList) {
            val key = history.timeOffset.toString()
            historyMap[key] = history
        }

        val buffer = HashMap<String, CGMHistoryEntity>()

        for (bufferData in bufferList) {
            val key = bufferData.timeOffset.toString()
            buffer[key] = bufferData
        }
        // putAll after the history map is filled is what makes buffer entries win on a shared
        // timeOffset.
        historyMap.putAll(buffer)
        return historyMap.values.toList().sortedByDescending { it.timeOffset }
    }



    @ReactMethod
    fun getCGMHistoryByTimeRangeP(deviceSn: String, start: String, end: String, promise: Promise) {
        // Resolves null when there is no data, rejects with ERROR on an exception such as a bad
        // time string, and otherwise resolves an array; if every entry is filtered out, JavaScript
        // gets an empty array rather than null.
        CoroutineScope(Dispatchers.Main).launch {  // 使用主线程作用域
            try {
                // 需要将 String 类型的时间转换为 Date 对象
                val startTime = parseWallClock(start)
                val endTime = parseWallClock(end)
                if (startTime == null || endTime == null) {
                    promise.resolve(null)
                    return@launch
                }
                // 获取历史数据
                val cgmDataEntity: CGMDataEntity? =
                    CGMManager.instance().getCGMHistoryByTimeRange(deviceSn, startTime, endTime)

                val complete = mergeList(cgmDataEntity?.historyList, cgmDataEntity?.bufferList)

                // 确保历史数据不为空
                if (complete.isNullOrEmpty()) {
                    promise.resolve(null)  // 如果没有数据，resolve null
                    return@launch
                }

                // 将数据转换为 WritableArray
                val wArray = Arguments.createArray()
                for (part in complete) {
                    // 过滤 eventWarning!=0 的告警条目
                    if (part == null || part.eventWarning != 0) continue
                    val cgmData = Arguments.createMap()
                    cgmData.putString("sensorSn", part.deviceSn)
                    cgmData.putString("sensorId", part.sensorId)
                    cgmData.putString("frontRecordId", part.frontRecordId)
                    cgmData.putString("appTime", part.appTime)
                    cgmData.putString("appTimeZone", part.appTimeZone)
                    cgmData.putString("dstOffset", part.dstOffset)
                    // 毫秒时间戳归一为秒
                    var ts = part.timestamp?.toLong() ?: 0L
                    // Example: 1700000000000 exceeds the threshold and becomes 1700000000, while
                    // 1700000000 is left as it is; a null timestamp is sent as "0".
                    if (ts > 10_000_000_000L) ts = ts / 1000
                    cgmData.putString("timeStamp", ts.toString())
                    part.glucose?.let { cgmData.putInt("glucose", it) }
                    // The SDK's float smooth value is truncated to an Int.
                    part.smooth?.let { cgmData.putInt("smooth", it.toInt()) }
                    cgmData.putInt("glucoseValid", part.glucoseIsValid)
                    cgmData.putInt("status", part.status)
                    cgmData.putInt("timeOffset", part.timeOffset)
                    cgmData.putInt("eventWarning", part.eventWarning)
                    part.deviceStatus?.let { cgmData.putInt("deviceStatus", it) }
                    wArray.pushMap(cgmData)
                }

                // 通过 promise 返回数据给 JS
                promise.resolve(wArray)

            } catch (e: Exception) {
                promise.reject("ERROR", e.message ?: "Unknown error", e)  // 错误处理
            }
        }
    }

    @ReactMethod
    fun getGlucoseTrendsP(deviceSn: String, start: String, end: String, low: Double, high: Double, promise: Promise) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val startTime = parseWallClock(start)
                val endTime = parseWallClock(end)
                if (startTime == null || endTime == null) {
                    promise.resolve(null)
                    return@launch
                }

                val cgmDataEntity: CGMDataEntity? =
                    CGMManager.instance().getCGMHistoryByTimeRange(deviceSn, startTime, endTime)

                val complete = mergeList(cgmDataEntity?.historyList, cgmDataEntity?.bufferList)
                if (complete.isNullOrEmpty()) {
                    promise.resolve(null)
                    return@launch
                }

                // 趋势计算切到 CgatDispatcher 执行
                val stats = withContext(CgatDispatcher.dispatcher) { loadGlucoseTrends(complete, low, high) }
                // A mean of zero or below is treated as no usable statistics, and JavaScript gets
                // null rather than a map of zeros.
                if (stats == null || stats.mbg <= 0.0) {
                    promise.resolve(null)
                    return@launch
                }
                val metCgmTrends = Arguments.createMap()
                metCgmTrends.putDouble("mbg", stats.mbg)
                // 各字段 >0 才写入
                if (stats.hba1c > 0.0) metCgmTrends.putDouble("ehba1c", stats.hba1c)
                if (stats.lpt > 0.0) metCgmTrends.putDouble("lpt", stats.lpt)
                if (stats.mpt > 0.0) metCgmTrends.putDouble("mpt", stats.mpt)
                if (stats.hpt > 0.0) metCgmTrends.putDouble("hpt", stats.hpt)
                if (stats.lbgi > 0.0) metCgmTrends.putDouble("lbgi", stats.lbgi)
                println("except:趋势算法：${metCgmTrends}")

                // 各分位 per-day 数组：非空才写入
                val putDailyArray: (String, DoubleArray?) -> Unit = { key, values ->
                    if (values != null && values.isNotEmpty()) {
                        val arr = Arguments.createArray()
                        for (v in values) {
                            arr.pushDouble(v)
                        }
                        metCgmTrends.putArray(key, arr)
                    }
                }
                putDailyArray("prctile_10", stats.dailyPrctile10)
                putDailyArray("prctile_25", stats.dailyPrctile25)
                putDailyArray("prctile_50", stats.dailyPrctile50)
                putDailyArray("prctile_75", stats.dailyPrctile75)
                putDailyArray("prctile_90", stats.dailyPrctile90)

                promise.resolve(metCgmTrends)
            } catch (e: Exception) {
                promise.reject("GET_GLUCOSE_TRENDS_ERROR", e.message, e)
            }
        }
    }

    /** 进程内共享的附近设备扫描器，首次使用时创建。 */
    private fun getNearbyScanner(): WeitaiNearbyScanner = synchronized(initLock) {
        // Created once under initLock with the application context, so it outlives any single
        // bridge; its device callback goes through emitToOwner, so nearby-device events follow the
        // current owner.
        sharedNearbyScanner ?: buildNearbyScanner().also { sharedNearbyScanner = it }
    }

    /**
     * The second callback only logs the scanner's state code; nothing reaches JavaScript from it.
     */
    private fun buildNearbyScanner(): WeitaiNearbyScanner {
        return WeitaiNearbyScanner(
            reactApplicationContext.applicationContext,
            { payload -> emitToOwner("CGMWT_NEARBY_DEVICE", payload.toWritableMap()) },
            { errorCode -> Log.i("WeitaiModule", "nearby scan state: $errorCode") },
        )
    }

    @ReactMethod
    fun startCgmDeviceScan(callback: Callback) {
        UiThreadUtil.runOnUiThread {
            // JavaScript receives the scanner's start() return value as is; stopCgmDeviceScan does
            // the same with stop().
            callback.invoke(getNearbyScanner().start())
        }
    }

    @ReactMethod
    fun stopCgmDeviceScan(callback: Callback) {
        UiThreadUtil.runOnUiThread {
            callback.invoke(getNearbyScanner().stop())
        }
    }

    @ReactMethod
    fun primeNearbyCgm(sn: String?, callback: Callback) {
        // Answers "notNeeded" whatever sn is, without touching the SDK.
        callback.invoke("notNeeded")
    }

    override fun onCatalystInstanceDestroy() {
        // Removes this bridge and re-elects under the lock before returning whether it was the
        // owner. The shared scanner is stopped even when another bridge was just elected, so that
        // bridge must call startCgmDeviceScan again to get nearby events.
        val removedOwner = synchronized(initLock) {
            val cur = listenerOwner
            val wasOwner = cur === this
            // 清掉已回收的条目和本实例
            liveModules.removeAll { it.get() == null || it.get() === this }
            if (wasOwner) electListenerOwner()
            wasOwner
        }
        // 仅当本实例是事件接收者时才停止附近扫描
        if (removedOwner) {
            try {
                sharedNearbyScanner?.stop()
            } catch (t: Throwable) {
                Log.w("WeitaiModule", "stop nearby scan on bridge destroy failed", t)
            }
        }
        super.onCatalystInstanceDestroy()
    }

    /**
     * Exceptions are logged and never reach the SDK listener that triggered the emit.
     */
    fun emitEvent(eventName: String, params: WritableMap) {
        try {
            // bridge 无活动实例时不发射，改为持久计数
            if (!reactApplicationContext.hasActiveReactInstance()) {
                recordDroppedEmit(eventName); return
            }
            val rn = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            rn.emit(eventName, params)
        } catch (e: Exception) {
            Log.w("WeitaiModule", "emitEvent failed: $eventName", e)
        }
    }

    /**
     * Counts the drop in this bridge's own context instead of the process-wide appContext.
     */
    private fun recordDroppedEmit(eventName: String) {
        recordDroppedEmit(reactApplicationContext, eventName)
    }

    /** 读取丢弃事件统计(total / byEvent / firstAt / lastAt)，有记录时读取后清零。 */
    @ReactMethod
    fun readAndClearDroppedEvents(callback: Callback) {
        // Example: count_CGMWT_SDK_LOG 3 and count_CGMWT_SENSOR_STATUS 2 give total 5 with both in
        // byEvent. Longs are sent as doubles because WritableMap has no long type. The prefs are
        // cleared only when total is above zero, and the callback runs even after a failure, with
        // total 0.
        val result = Arguments.createMap()
        try {
            val sp = reactApplicationContext.getSharedPreferences(DROP_PREFS, Context.MODE_PRIVATE)
            val byEvent = Arguments.createMap()
            var total = 0L
            sp.all.forEach { (k, v) ->
                if (k.startsWith("count_") && v is Long) {
                    byEvent.putDouble(k.removePrefix("count_"), v.toDouble())
                    total += v
                }
            }
            result.putDouble("total", total.toDouble())
            result.putMap("byEvent", byEvent)
            result.putDouble("firstAt", sp.getLong("firstAt", 0L).toDouble())
            result.putDouble("lastAt", sp.getLong("lastAt", 0L).toDouble())
            // 读取后清零，下次只含新一轮丢失
            if (total > 0) sp.edit().clear().apply()
        } catch (t: Throwable) {
            Log.w("WeitaiModule", "readAndClearDroppedEvents failed", t)
            result.putDouble("total", 0.0)
        }
        callback.invoke(result)
    }

    /** 把 JS 侧的历史记录对象转回 CGMHistoryEntity；转换失败返回 null。 */
    private fun convertToCGMHistoryEntity(map: ReadableMap): CGMHistoryEntity? {
        // Reverses the field mapping of getCGMHistoryByTimeRangeP: missing strings become empty
        // strings, and status, timeOffset and eventWarning default to 0 when absent. Any read that
        // throws on a wrongly typed field makes the whole conversion return null. The timestamp is
        // stored as given, with no seconds-to-milliseconds change.
        return try {
            val entity = CGMHistoryEntity()
            entity.deviceSn = map.getString("sensorSn") ?: ""
            entity.sensorId = map.getString("sensorId") ?: ""
            entity.frontRecordId = map.getString("frontRecordId") ?: ""
            entity.appTime = map.getString("appTime") ?: ""
            entity.appTimeZone = map.getString("appTimeZone") ?: ""
            entity.dstOffset = map.getString("dstOffset") ?: ""
            if (map.hasKey("timeStamp") && !map.isNull("timeStamp")) {
                // A string timestamp that is not a whole number is stored as 0 instead of failing
                // the conversion.
                if (map.getType("timeStamp") == ReadableType.String) {
                    entity.timestamp = map.getString("timeStamp")?.toLongOrNull() ?: 0L
                } else {
                    entity.timestamp = map.getDouble("timeStamp").toLong()
                }
            }
            if (map.hasKey("glucose") && !map.isNull("glucose")) {
                entity.glucose = map.getInt("glucose")
            }
            if (map.hasKey("smooth") && !map.isNull("smooth")) {
                entity.smooth = map.getInt("smooth").toFloat()
            }
            if (map.hasKey("glucoseValid") && !map.isNull("glucoseValid")) {
                // glucoseValid may arrive as a boolean or a number; any other type is stored as 0.
                entity.glucoseIsValid = when (map.getType("glucoseValid")) {
                    ReadableType.Boolean -> if (map.getBoolean("glucoseValid")) 1 else 0
                    ReadableType.Number -> map.getInt("glucoseValid")
                    else -> 0
                }
            }
            entity.status = if (map.hasKey("status")) map.getInt("status") else 0
            entity.timeOffset = if (map.hasKey("timeOffset")) map.getInt("timeOffset") else 0
            entity.eventWarning = if (map.hasKey("eventWarning")) map.getInt("eventWarning") else 0
            if (map.hasKey("deviceStatus") && !map.isNull("deviceStatus")) {
                entity.deviceStatus = map.getInt("deviceStatus")
            }
            entity
        } catch (e: Exception) {
            null
        }
    }

    /**
     * JavaScript reaches this module as NativeModules.WeitaiNative, so renaming it breaks every
     * caller.
     */
    override fun getName(): String {
        return "WeitaiNative"
    }
}
