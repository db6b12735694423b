package com.talmeria.xlib

import com.talmeria.xlib.CgmTestRig.Recorder
import com.talmeria.xlib.CgmTestRig.await
import com.talmeria.xlib.ble.CommunicationAbnormalListener
import com.talmeria.xlib.ble.device.OnDataChangeListener
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.db.queryLastCal
import com.talmeria.xlib.db.queryNeedUploadCgmHistory
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.state.SensorStatus
import com.microtechmd.blecomm.SimulatedSensor
import com.microtechmd.blecomm.controller.BleControllerProxy
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdkserver.SdkServer

@RunWith(RobolectricTestRunner::class)
class CGMManagerDeviceTest {
    private lateinit var server: SdkServer
    private val manager = CGMManager.instance()

    @Before
    fun setUp() {
        server = CgmTestRig.reset()
    }

    /** A started sensor holding count records, the last one a minute ago. */
    private fun startedSensor(sn: String, count: Int): SimulatedSensor = SimulatedSensor.putInRange(sn).apply {
        startTime = System.currentTimeMillis() - (count + 1) * 60_000L
        record(*IntArray(count) { 100 + it % 10 })
    }

    @Test
    fun discoveryReachesTheListenerForTransmittersOnly() {
        CgmTestRig.initBehindLicence()
        val found = mutableListOf<String>()
        manager.setOnDeviceDiscoverListener(null) { proxy: BleControllerProxy -> found += proxy.sn }
        SimulatedSensor.putInRange("DISC000001")
        SimulatedSensor.putInRange("SHORT0001")
        manager.startDeviceScan()
        await { found.isNotEmpty() }
        assertEquals(listOf("DISC000001"), found)
    }

    @Test
    fun licenceChecksRefuseInitAndPairing() {
        val before = Recorder()
        manager.pair("LIC0000001", before)
        assertEquals(listOf<Any>(114), before.got)

        val init = Recorder()
        manager.init(RuntimeEnvironment.getApplication(), "APP-KEY", init)
        await { init.got.isNotEmpty() }
        assertEquals(listOf<Any>(4), init.got)
        assertTrue(server.received("/authorization").last().contains("APP-KEY"))

        CgmTestRig.initBehindLicence()
        SimulatedSensor.putInRange("LIC0000001")
        val pair = Recorder()
        manager.pair("LIC0000001", pair)
        await { pair.got.isNotEmpty() }
        assertEquals(listOf<Any>(117), pair.got)
        assertTrue(server.received("/verificationAuthority").last().contains("LIC0000001"))
        assertNull(TransmitterManager.instance().default)
    }

    @Test
    fun pairingThenNewSensorStartsIt() = runBlocking {
        CgmTestRig.initBehindLicence()
        val states = mutableListOf<SensorStatus>()
        manager.setSensorStatusChangeListener { states += it.state }
        val sensor = SimulatedSensor.putInRange("NEW0000001")
        CgmTestRig.pair(sensor)
        await { states.contains(SensorStatus.SENSOR_STATUS_NEW_SENSOR) }
        assertTrue(manager.isOnConnectStates())
        assertEquals("NEW0000001", manager.getPairInformation()!!.deviceSn)

        val started = Recorder()
        manager.newSensor(started)
        await { started.got.isNotEmpty() && states.last() == SensorStatus.SENSOR_STATUS_WARMUP }
        assertEquals(listOf<Any>("ok"), started.got)
        assertTrue(sensor.startTime > 0)
        assertEquals(60, manager.sensorStatus!!.warmUpRemainTime)
    }

    @Test
    fun historyFromTheSensorIsStoredAndRaisesTheDataChange() = runBlocking {
        CgmTestRig.initBehindLicence()
        server.readPayloadsWith { AesUtil.decrypt(it) }
        var changes = 0
        manager.setOnDataChangeListener(object : OnDataChangeListener {
            override fun onDataChange() {
                changes++
            }
        })
        val sensor = startedSensor("HIST000010", 25)
        CgmTestRig.pair(sensor)
        await { TransmitterManager.instance().default?.nextFullEventIndex == 26 && server.received("/saveCgmRecordData").isNotEmpty() }
        assertEquals(3, changes)

        val stored = manager.getCGMHistoryByTimeRange("HIST000010", Date(sensor.startTime), Date())
        val all = stored.historyList!! + stored.bufferList!!
        assertEquals((1..25).toList(), all.map { it.timeOffset })
        assertEquals(100, all[0].glucose)
        assertEquals(101.0f, all[0].smooth!!, 1e-4f)
        // Records within the smoothing's refresh length of the newest stay in the buffer.
        assertEquals(15, stored.historyList!!.last().timeOffset)
        // The upload was confirmed record by record, so nothing waits for upload.
        await { runBlocking { HistoryDAO.queryNeedUploadCgmHistory().isEmpty() } }

        // A new record the advertisement carries right after the stored ones is stored from it.
        sensor.record(130)
        await { changes == 4 }
        assertEquals(26, TransmitterManager.instance().default!!.latestHistory!!.timeOffset)
    }

    @Test
    fun calibrationIsTakenOrRefused() {
        CgmTestRig.initBehindLicence()
        val sensor = startedSensor("CAL0000001", 61)
        CgmTestRig.pair(sensor)
        await { TransmitterManager.instance().default?.latestHistory?.timeOffset == 61 }

        val taken = Recorder()
        manager.calibrate(120, taken)
        await { taken.got.isNotEmpty() }
        assertEquals(listOf<Any>("ok"), taken.got)
        assertEquals(listOf(120, 61), sensor.calibrations.single().toList())
        val sensorId = TransmitterManager.instance().default!!.entity.sensorId!!
        await { HistoryDAO.queryLastCal(sensorId)?.referenceGlucose == 120 }

        val refused = Recorder()
        manager.calibrate(20, refused)
        await { refused.got.isNotEmpty() }
        assertEquals(listOf<Any>(111), refused.got)
    }

    @Test
    fun pairingKeyMovesThePairing() = runBlocking {
        CgmTestRig.initBehindLicence()
        CgmTestRig.pair(startedSensor("KEY0000001", 3))
        await { TransmitterManager.instance().default?.nextFullEventIndex == 4 }
        val info = manager.getPairInformation()!!
        assertNotNull(info.sensorRtosKey)

        TransmitterDAO.removeAllTransmitter()
        TransmitterManager.instance().clear()
        val moved = Recorder()
        manager.setSensorPairingKey(info.sensorPairingKey!!, moved)
        await { moved.got.isNotEmpty() }
        assertEquals(listOf<Any>("ok"), moved.got)
        assertEquals("KEY0000001", TransmitterManager.instance().default!!.entity.deviceSn)
        assertTrue(TransmitterManager.instance().default!!.isPaired())

        val bad = Recorder()
        manager.setSensorPairingKey("not a key", bad)
        await { bad.got.isNotEmpty() }
        assertEquals(listOf<Any>(2), bad.got)
    }

    @Test
    fun aDroppedLinkIsReported() {
        CgmTestRig.initBehindLicence()
        val sensor = startedSensor("DROP000001", 3)
        CgmTestRig.pair(sensor)
        await { TransmitterManager.instance().default?.nextFullEventIndex == 4 }
        var abnormal = 0
        manager.setCommunicationAbnormalListener(object : CommunicationAbnormalListener {
            override fun onAbnormal() {
                abnormal++
            }
        })
        sensor.leaveRange()
        await { abnormal == 1 }
        assertFalse(manager.isOnConnectStates())
    }

    @Test
    fun unpairAndDeleteForgetThePairing() = runBlocking {
        CgmTestRig.initBehindLicence()
        val sensor = startedSensor("UNP0000001", 3)
        CgmTestRig.pair(sensor)
        await { TransmitterManager.instance().default?.nextFullEventIndex == 4 }
        val unpaired = Recorder()
        manager.unpair(unpaired)
        await { unpaired.got.isNotEmpty() && TransmitterManager.instance().default == null }
        assertEquals(listOf<Any>("ok"), unpaired.got)
        assertFalse(sensor.isPaired)
        assertNull(manager.getPairInformation())

        val none = Recorder()
        manager.delete(none)
        assertEquals(listOf<Any>(108), none.got)

        val other = startedSensor("UNP0000002", 3)
        CgmTestRig.pair(other)
        await { TransmitterManager.instance().default?.nextFullEventIndex == 4 }
        val deleted = Recorder()
        manager.delete(deleted)
        await { deleted.got.isNotEmpty() && TransmitterManager.instance().default == null }
        assertEquals(listOf<Any>("ok"), deleted.got)
        assertFalse(other.isPaired)
        assertNull(manager.getPairInformation())
    }
}
