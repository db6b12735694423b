/*
 * Robolectric tests call WeitaiModule's bridge methods as JS would and check callbacks, promises
 * and emitted events, with CgmTestRig resetting the CGM SDK and returning an SdkServer whose
 * received requests can be read. call and promise run one job and block in await until it has
 * answered. Js.after instead advances the main looper by a set number of seconds, for answers that
 * come on a timeout. Most tests first get past the licence check, through
 * CgmTestRig.initBehindLicence or this class's initBehindLicence, which drives realInit by hand
 * while the server stays silent. Sensors come from startedSensor or pairedSensor, and MainActivity
 * is built where pairing needs a screen.
 */
package com.ellelor.HuTang.weitai

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import com.ellelor.HuTang.MainActivity
import com.ellelor.HuTang.testing.JsHost
import com.ellelor.HuTang.testing.JsPromise
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.microtechmd.blecomm.SimulatedSensor
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.CgmTestRig
import com.talmeria.xlib.CgmTestRig.await
import com.talmeria.xlib.CgmTestRig.startedSensor
import com.talmeria.xlib.ble.device.TransmitterManager
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdkserver.SdkServer

/** The WeitaiNative jobs as JS calls them, against the CGM SDK's stand-ins, behind its licence checks. */
@RunWith(RobolectricTestRunner::class)
class WeitaiModuleTest {
    /**
     * Kept from reset so the pair test can read which requests reached it.
     */
    private lateinit var server: SdkServer
    private lateinit var host: JsHost
    private lateinit var module: WeitaiModule
    /**
     * Both are getters, so each use reads the current application and main looper.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // Reset comes first so the module built next works against fresh SDK state.
        server = CgmTestRig.reset()
        host = JsHost()
        module = newModule(host.context)
    }

    /** Each reply a callback got, as the list of its arguments. */
    private class Js : Callback {
        /**
         * One entry per invoke, each holding all of its arguments, so a callback answered twice
         * shows as two entries.
         */
        val got = mutableListOf<List<Any?>>()

        override fun invoke(vararg args: Any?) {
            got += args.toList()
        }
    }

    /**
     * Moves the main looper's clock forward by that many seconds, running whatever falls due, then
     * returns every reply so far.
     */
    private fun Js.after(seconds: Long) = also { looper.idleFor(Duration.ofSeconds(seconds)) }.got

    /**
     * Works on any context, so a test can hold several bridges at once or one whose JS was never
     * attached.
     */
    private fun newModule(context: ReactApplicationContext) = WeitaiPackage().createNativeModules(context)[0] as WeitaiModule

    /** Runs the job and gives its single reply. */
    private fun call(job: (Js) -> Unit): List<Any?> = Js().also { job(it); await { it.got.isNotEmpty() } }.got.single()

    /**
     * Waits for either outcome; callers read value after a resolution and code after a rejection.
     */
    private fun promise(job: (JsPromise) -> Unit): JsPromise = JsPromise().also { job(it); await { it.settled } }

    /**
     * A null map fails at once through !!.
     */
    private fun ReadableMap?.text(key: String) = this!!.getString(key)

    /**
     * Runs block while the SDK's server is a port that never answers (so no licence refusal comes
     * meanwhile); then closes it and waits for the SDK's log of the failed request at watch.
     */
    private fun unanswered(watch: JsHost?, failure: String, block: () -> Unit) {
        // Binding port 0 takes any free loopback port; since accept is never called, connections
        // wait in the backlog with no reply.
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use {
            // Set before block runs so the requests made inside it go to the silent port.
            System.setProperty("xlib.server", "http://127.0.0.1:${it.localPort}")
            block()
            SdkServer.start()
        }
        // Each log's raw field is searched for the failure text; with a null watch nothing is
        // awaited.
        if (watch != null) await { watch.events("CGMWT_SDK_LOG").any { (it as ReadableMap).text("raw")!!.contains(failure) } }
    }

    /** JS's init behind the account authorization: realInit runs with the callback the module gave. */
    private fun initBehindLicence(modules: List<WeitaiModule> = listOf(module), watch: JsHost = host, then: () -> Unit = {}): List<List<Any?>> {
        // One Js per module in the same order, so replies[i] is module i's answer.
        val replies = modules.map { Js() }
        unanswered(watch, "init fail") {
            // Each module's init waits behind the licence request that gets no answer.
            modules.forEachIndexed { i, m -> m.init(replies[i]) }
            looper.idle()
            // Reads the static initGeneration so the callback built below belongs to the init now
            // waiting; getLong(null) because the field is static.
            val gen = WeitaiModule::class.java.getDeclaredField("initGeneration").apply { isAccessible = true }.getLong(null)
            // realInit gets a callback for the first module only, yet every waiting module is
            // expected to answer.
            CGMManager.instance().realInit(app, InitOperationCallback(modules[0], gen))
            await { replies.all { it.got.isNotEmpty() } }
            // then runs inside the silent-server block, after every module has answered.
            then()
        }
        // single() fails the test if any module was answered more than once.
        return replies.map { it.got.single() }
    }

    private fun pairedSensor(sn: String, count: Int) = startedSensor(sn, count).also {
        CgmTestRig.pair(it)
        // Waits until the default transmitter's nextFullEventIndex is count + 1; for example, 3
        // records wait for index 4.
        await { TransmitterManager.instance().default?.nextFullEventIndex == count + 1 }
    }

    @Test
    fun initIsRefusedByTheAccountAuthorizationAndMayBeTriedAgain() {
        // Without the licence rig, init answers 4, and a second attempt gets the same answer.
        assertEquals(listOf(4), call { module.init(it) })
        assertEquals(listOf(4), call { module.init(it) })
    }

    @Test
    fun initWatchdogFailsAnInitThatNeverHearsBack() {
        val js = Js()
        unanswered(null, "") {
            module.init(js)
            // No licence answer ever comes, so the only reply is -2 once 60 seconds of looper time
            // have passed.
            assertEquals(listOf(listOf(-2)), js.after(60))
        }
    }

    @Test
    fun initFromBehindTheLicenceAnswersEveryWaitingBridgeThenAtOnce() {
        val newer = JsHost()
        // Both bridges wait behind the one licence and both answer onSuccess; an init made inside
        // then, after the licence passed, answers onSuccess at once.
        val replies = initBehindLicence(listOf(module, newModule(newer.context)), newer) {
            assertEquals(listOf("onSuccess"), call { module.init(it) })
        }
        assertEquals(listOf(listOf("onSuccess"), listOf("onSuccess")), replies)
        // SDK events go to the newest bridge only.
        assertTrue(host.events("CGMWT_SDK_LOG").isEmpty())
    }

    @Test
    fun sdkEventsReachJsOnceInitialized() {
        initBehindLicence()
        // Three records paired; the status events include one with status 1 and pairingValid 1.
        val sensor = pairedSensor("EVT0000001", 3)
        assertTrue(host.events("CGMWT_DATA_CHANGE").isNotEmpty())
        val status = host.events("CGMWT_SENSOR_STATUS").map { it as ReadableMap }
        assertTrue(status.any { it.getInt("status") == 1 && it.getInt("pairingValid") == 1 })
        // Warming up, with the latest reading.
        assertEquals(listOf(7.0, 102.0), listOf(status.last().getDouble("status"), status.last().getDouble("currentGlucose")))
        // A link listener that was taken away is put back on JS's request.
        CGMManager.instance().setCommunicationAbnormalListener(null)
        module.ensureCommAbnormalListener()
        // Idled so any work the call posted has run before the sensor leaves range.
        looper.idle()
        sensor.leaveRange()
        await { host.events("CGMWT_COMM_ABNORMAL").isNotEmpty() }
        // The first CGMWT_COMM_ABNORMAL map carries the reason abnormal.
        assertEquals("abnormal", (host.events("CGMWT_COMM_ABNORMAL")[0] as ReadableMap).text("reason"))
    }

    @Test
    fun isConnectedAndNewSensorFollowThePairedSensor() {
        initBehindLicence()
        // Before any pairing, isConnected answers false.
        assertEquals(listOf(false), call { module.isConnected(it) })
        pairedSensor("NEW0000001", 3)
        assertEquals(listOf(true), call { module.isConnected(it) })
        // Cleared so the first status after newSensor is the one checked.
        host.events.clear()
        assertEquals(listOf("onSuccess"), call { module.newSensor(it) })
        await { host.events("CGMWT_SENSOR_STATUS").isNotEmpty() }
        // Warming up, with none of the previous sensor's glucose.
        val first = host.events("CGMWT_SENSOR_STATUS")[0] as ReadableMap
        assertEquals(listOf(7, false), listOf(first.getInt("status"), first.hasKey("currentGlucose")))
    }

    @Test
    fun nudgeBriefIndexMovesOnlyALaggingCursor() {
        CgmTestRig.initBehindLicence()
        fun nudge() = call { module.nudgeBriefIndex(it) }[0] as ReadableMap
        // Before any sensor, nudge answers the error no-default-model; with 12 records taken in
        // and nothing behind, it answers no-gap.
        assertEquals("no-default-model", nudge().text("error"))
        pairedSensor("NUD0000001", 12)
        assertEquals("no-gap", nudge().text("error"))
        TransmitterManager.instance().default!!.nextEventIndex = 3
        // Pulling nextEventIndex back to 3 with 12 records makes nudge report before 3, and after
        // and target both 10.
        assertEquals(listOf(3, 10, 10), nudge().let { m -> listOf("before", "after", "target").map { m.getInt(it) } })
    }

    @Test
    fun reconnectLockIsHeldUntilReleasedOrItsLeaseEnds() {
        fun acquire(ms: Int) = call { module.acquireReconnectLock(ms, it) }[0]
        // acquire(0) takes the lock, and a second acquire fails while it is held.
        assertEquals(listOf(true, false), listOf(acquire(0), acquire(5000)))
        module.releaseReconnectLock()
        // After release a 1 ms lease is taken; 5 ms later it has lapsed, so acquire(0) succeeds
        // without a release.
        assertEquals(true, acquire(1))
        Thread.sleep(5)
        assertEquals(true, acquire(0))
        // Released so the test ends with the lock free.
        module.releaseReconnectLock()
    }

    @Test
    fun calibrateAnswersTheSensorsReplyOrTimesOut() {
        CgmTestRig.initBehindLicence()
        val sensor = pairedSensor("CAL0000001", 61)
        // With 61 records, calibrating at 120 answers onSuccess and at 20 answers 111 with null.
        assertEquals(listOf("onSuccess"), call { module.calibrate(120, it) })
        assertEquals(listOf(111, null), call { module.calibrate(20, it) })
        // The link drops before the sensor answers: its failed reply is a refusal.
        sensor.connected = false
        assertEquals(listOf(111, null), call { module.calibrate(120, it) })
        sensor.connected = true
        // A second calibration takes the SDK's one reply, and the first caller's wait times out.
        val first = Js()
        module.calibrate(120, first)
        assertEquals(listOf("onSuccess"), call { module.calibrate(120, it) })
        // Seventy seconds of looper time is past the first caller's wait, which answers 920 with
        // calibrate timeout.
        assertEquals(listOf(listOf(920, "calibrate timeout")), first.after(70))
    }

    @Test
    fun pairFindsTheSerialAndPassesOnTheDeviceAuthorizationsRefusal() {
        CgmTestRig.initBehindLicence()
        // Pairing needs a built MainActivity; a second serial in range shows only the one asked
        // for is chosen.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        SimulatedSensor.putInRange("OTHER00001")
        SimulatedSensor.putInRange("PAIR000001")
        val js = Js()
        module.pair("PAIR000001", js)
        // A second pair while the first runs answers 912 at once; the first later answers 117.
        assertEquals(listOf(912), call { module.pair("PAIR000001", it) })
        await { js.got.isNotEmpty() }
        assertEquals(listOf(listOf(117)), js.got)
        // Only the serial asked for is reported as discovered.
        assertEquals(listOf("PAIR000001"), host.events("CGMWT_PAIR_DISCOVERED").map { (it as ReadableMap).text("sn") })
        // The server's last verificationAuthority request names the serial being paired.
        assertTrue(server.received("/verificationAuthority").last().contains("PAIR000001"))
    }

    @Test
    fun pairAnswers911WithoutAScreenOrWhenTheSerialIsNotFound() {
        CgmTestRig.initBehindLicence()
        MainActivity.mainActivity = null
        // With no MainActivity, pair answers 911 straight away.
        assertEquals(listOf(911), call { module.pair("GONE000001", it) })
        Robolectric.buildActivity(MainActivity::class.java).setup()
        SimulatedSensor.putInRange("NEAR000001")
        val js = Js()
        module.pair("GONE000001", js)
        // With a screen but the serial out of range, 911 comes only after 30 seconds of looper
        // time, and no discovery is emitted.
        assertEquals(listOf(listOf(911)), js.after(30))
        assertTrue(host.events("CGMWT_PAIR_DISCOVERED").isEmpty())
    }

    @Test
    fun pairFromBehindTheDeviceAuthorizationSucceeds() {
        initBehindLicence()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val sensor = startedSensor("PAIR000002", 3)
        val js = Js()
        // The pair waits behind a second silent request; host is watched for check fail, the log
        // of that request once the port closes.
        unanswered(host, "check fail") {
            module.pair(sensor.sn, js)
            looper.idle()
            // The device authorization is passed by the rig while the pair's own request gets no
            // answer.
            CgmTestRig.passDeviceAuthorization(sensor)
            await { js.got.isNotEmpty() }
        }
        assertEquals(listOf(listOf("onSuccess")), js.got)
        assertTrue(sensor.isPaired)
        // A reading made after the pair reaches JS.
        await { TransmitterManager.instance().default?.nextFullEventIndex == 4 }
        host.events.clear()
        sensor.record(130)
        await { host.events("CGMWT_DATA_CHANGE").isNotEmpty() }
        // The last status after the new reading carries exactly 130 as current glucose.
        assertEquals(130.0, (host.events("CGMWT_SENSOR_STATUS").last() as ReadableMap).getDouble("currentGlucose"), 0.0)
    }

    @Test
    fun pairInformationsKeyMovesThePairingToAnotherPhone() {
        CgmTestRig.initBehindLicence()
        pairedSensor("KEY0000001", 3)
        // The key, serial, start time and life are read from the sensor paired here.
        val info = call { module.getPairInformation(it) }[0] as ReadableMap
        assertEquals("KEY0000001", info.text("deviceSn"))
        assertTrue(info.hasKey("sensorStartTime") && info.hasKey("sensorLife"))
        // Resetting and passing the licence again plays the other phone, which has no pairing
        // until the key is set.
        CgmTestRig.reset()
        CgmTestRig.initBehindLicence()
        // An empty key answers emptyKey, malformed text answers 2, and the key from
        // getPairInformation answers onSuccess.
        assertEquals(listOf("emptyKey"), call { module.setSensorPairingKey("", it) })
        assertEquals(listOf(2), call { module.setSensorPairingKey("not a key", it) })
        assertEquals(listOf("onSuccess"), call { module.setSensorPairingKey(info.text("sensorPairingKey"), it) })
        // The default transmitter now holds the first phone's serial.
        assertEquals("KEY0000001", TransmitterManager.instance().default!!.entity.deviceSn)
    }

    @Test
    fun unpairAndDeleteForgetThePairing() {
        CgmTestRig.initBehindLicence()
        // Delete with nothing paired answers 108.
        assertEquals(listOf(108), call { module.delete(it) })
        // Unpair and delete each run the same steps on a freshly paired sensor.
        for ((sn, job) in listOf<Pair<String, (Js) -> Unit>>("UNP0000001" to module::unpair, "DEL0000001" to module::delete)) {
            val sensor = pairedSensor(sn, 3)
            assertEquals(listOf("onSuccess"), call(job))
            assertFalse(sensor.isPaired)
            // Once the default transmitter is gone, getPairInformation answers null.
            await { TransmitterManager.instance().default == null }
            assertEquals(listOf(null), call { module.getPairInformation(it) })
        }
    }

    @Test
    fun historyJobsReadWhatTheSensorSent() {
        CgmTestRig.initBehindLicence()
        // Before pairing, the serial's time range resolves to null.
        assertNull(promise { module.getHistoryTimeRangeP("HIS0000001", it) }.value)
        val started = pairedSensor("HIS0000001", 25).startTime
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // from is the sensor's start time and to is now, both in the format the history jobs
        // parse.
        val (from, to) = format.format(Date(started)) to format.format(Date())
        val range = promise { module.getHistoryTimeRangeP("HIS0000001", it) }.value as ReadableMap
        // Compared as text, which for this format orders by time: start must lie from from up to,
        // not including, end.
        assertTrue(range.text("start")!! in from..<range.text("end")!!)

        val list = promise { module.getCGMHistoryByTimeRangeP("HIS0000001", from, to, it) }.value as ReadableArray
        // 25 records come back ordered with timeOffset running 25 down to 1; the first has glucose
        // 104.
        assertEquals((25 downTo 1).toList(), (0 until list.size()).map { list.getMap(it).getInt("timeOffset") })
        assertEquals(104, list.getMap(0).getInt("glucose"))
        assertEquals(10, list.getMap(0).text("timeStamp")!!.length) // seconds
        // A range with no records resolves to null, and a from that does not parse rejects with
        // code ERROR.
        assertNull(promise { module.getCGMHistoryByTimeRangeP("HIS0000001", "2001-01-01 00:00:00", "2001-01-02 00:00:00", it) }.value)
        assertEquals("ERROR", promise { module.getCGMHistoryByTimeRangeP("HIS0000001", "yesterday", to, it) }.code)

        val trends = promise { module.getGlucoseTrendsP("HIS0000001", from, to, 3.9, 10.0, it) }.value as ReadableMap
        // For these records the trends map gives mbg 104 and mpt 100.
        assertEquals(listOf(104.0, 100.0), listOf(trends.getDouble("mbg"), trends.getDouble("mpt")))
        // Shares of zero are left out.
        assertFalse(trends.hasKey("lpt") || trends.hasKey("hpt"))
        // The estimate and the median percentile series are present, with the median holding at
        // least one point.
        assertTrue(trends.hasKey("ehba1c") && trends.getArray("prctile_50")!!.size() > 0)
    }

    @Test
    fun nearbyScanReportsTheCgmsTheBleScannerSees() {
        initBehindLicence()
        // The scan answers permissionDenied until BLUETOOTH_SCAN is granted, then bluetoothOff
        // until the adapter is on.
        assertEquals(listOf("permissionDenied"), call { module.startCgmDeviceScan(it) })
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(listOf("bluetoothOff"), call { module.startCgmDeviceScan(it) })
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Of the three names, only the first is reported, as serial 2412345678; the other prefix
        // and the shorter serial are dropped.
        for (name in listOf("AiDEX X-2412345678", "Other-2412345679", "AiDEX X-24123")) {
            // An advertisement of the CGM service (0x181F) under that name.
            val record = byteArrayOf(3, 0x03, 0x1F, 0x18, (name.length + 1).toByte(), 0x09) + name.toByteArray()
            // All three results come from one address at rssi -60.
            scanner.addScanResult(ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:01"), ScanRecord.parseFromBytes(record), -60, 0L))
        }
        assertEquals(listOf("onSuccess"), call { module.startCgmDeviceScan(it) })
        // Idled so scan results posted to the main looper are delivered as events.
        looper.idle()
        val found = host.events("CGMWT_NEARBY_DEVICE").map { it as ReadableMap }
        assertEquals(listOf("2412345678"), found.map { it.text("sn") })
        assertEquals(listOf("AiDEX X-2412345678", "C0:00:00:00:00:01"), listOf(found[0].text("deviceName"), found[0].text("mac")))
        assertEquals(listOf("onSuccess"), call { module.stopCgmDeviceScan(it) })
        // Stopping removes the scan callback from the scanner.
        assertTrue(scanner.scanCallbacks.isEmpty())
        // Priming the sensor just found answers notNeeded.
        assertEquals(listOf("notNeeded"), call { module.primeNearbyCgm("2412345678", it) })
    }

    @Test
    fun eventsABridgeCouldNotTakeAreCountedUntilRead() {
        initBehindLicence()
        // The first read empties counts left by earlier bridges, so the next read sees only this
        // test's drop.
        call { module.readAndClearDroppedEvents(it) } // what earlier bridges missed
        Robolectric.buildActivity(MainActivity::class.java).setup()
        SimulatedSensor.putInRange("DROP000001")
        // A bridge whose JS is gone: its pair's discovery event is dropped.
        assertEquals(listOf(117), call { newModule(ReactApplicationContext(app)).pair("DROP000001", it) })
        fun read() = call { module.readAndClearDroppedEvents(it) }[0] as ReadableMap
        val got = read()
        // total and the CGMWT_PAIR_DISCOVERED count are both 1, and firstAt is set.
        assertEquals(listOf(1.0, 1.0), listOf(got.getDouble("total"), got.getMap("byEvent")!!.getDouble("CGMWT_PAIR_DISCOVERED")))
        assertTrue(got.getDouble("firstAt") > 0)
        // A second read finds the count back at 0.
        assertEquals(0.0, read().getDouble("total"), 0.0)
    }
}
