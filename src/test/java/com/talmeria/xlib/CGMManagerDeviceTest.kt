/*
 * Robolectric tests drive the CGMManager singleton against simulated sensors and the SdkServer
 * test server. Before each test, setUp resets the server, the sensors in range and the stored
 * transmitters. Each test first initializes behind the licence check, then registers a listener
 * and puts sensors in range. It then polls with await, which idles the main looper where the
 * simulated BLE replies are posted.
 */
package com.talmeria.xlib

import com.talmeria.xlib.CgmTestRig.await
import com.talmeria.xlib.CgmTestRig.startedSensor
import com.talmeria.xlib.ble.device.OnDataChangeListener
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.queryNeedUploadCgmHistory
import com.talmeria.xlib.service.AesUtil
import com.microtechmd.blecomm.SimulatedSensor
import com.microtechmd.blecomm.controller.BleControllerProxy
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdkserver.SdkServer

@RunWith(RobolectricTestRunner::class)
class CGMManagerDeviceTest {
    private lateinit var server: SdkServer
    /**
     * A process-wide singleton, so its state outlives a test unless setUp clears it.
     */
    private val manager = CGMManager.instance()

    @Before
    fun setUp() {
        server = CgmTestRig.reset()
    }

    @Test
    fun discoveryReachesTheListenerForTransmittersOnly() {
        CgmTestRig.initBehindLicence()
        val found = mutableListOf<String>()
        // Appends each reported serial number; the nine-character one put in range below is
        // expected never to arrive.
        manager.setOnDeviceDiscoverListener(null) { proxy: BleControllerProxy -> found += proxy.sn }
        SimulatedSensor.putInRange("DISC000001")
        SimulatedSensor.putInRange("SHORT0001")
        manager.startDeviceScan()
        // Discovery is posted to the main looper, so found stays empty until await idles it.
        await { found.isNotEmpty() }
        assertEquals(listOf("DISC000001"), found)
    }

    @Test
    fun historyFromTheSensorIsStoredAndRaisesTheDataChange() = runBlocking {
        CgmTestRig.initBehindLicence()
        // Received payloads are decrypted with AesUtil before received() inspects them.
        server.readPayloadsWith { AesUtil.decrypt(it) }
        var changes = 0
        manager.setOnDataChangeListener(object : OnDataChangeListener {
            override fun onDataChange() {
                changes++
            }
        })
        // Holds 25 records, 100..109 repeating, so offset 1 reads 100; it started 26 minutes ago.
        val sensor = startedSensor("HIST000010", 25)
        CgmTestRig.pair(sensor)
        // With offsets 1..25 read, the next full event index is 26.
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
        // record(130) appends at offset 26, carried by the advertisement.
        assertEquals(26, TransmitterManager.instance().default!!.latestHistory!!.timeOffset)
    }
}
