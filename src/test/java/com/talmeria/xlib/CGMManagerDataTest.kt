package com.talmeria.xlib

import cgat.Trends
import com.talmeria.xlib.ble.device.DeviceInitializationTool
import com.talmeria.xlib.ble.device.TransmitterModel
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.insertCgmHistoryListBlock
import com.talmeria.xlib.db.queryTheLastBrief
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.SensorEntity
import com.microtechmd.blecomm.parser.AidexXHistoryEntity
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CGMManagerDataTest {

    @Before
    fun setUp() {
        CGMManager.context = RuntimeEnvironment.getApplication()
    }

    /** A record as the device side builds it from the sensor's history. */
    private fun record(sn: String, offset: Int, glucose: Int, time: Date, status: Int = 0) = CGMHistoryEntity().apply {
        deviceSn = sn
        sensorId = "$sn-1"
        timeOffset = offset
        this.glucose = glucose
        this.status = status
        glucoseIsValid = if (status == 0) 1 else 0
        deviceTime = time
    }

    @Test
    fun storedHistoryIsReadBackByTimeRange() = runBlocking {
        val start = 1_700_000_000_000L
        val list = (1..5).map { record("HIST000001", it, 100 + it, Date(start + it * 60_000L)) }
        assertTrue(HistoryDAO.insertCgmHistoryListBlock(list, 0f))
        val manager = CGMManager.instance()

        val range = manager.getHistoryTimeRange("HIST000001")
        assertEquals(start + 60_000L, range.first!!.time)
        assertEquals(start + 300_000L, range.second!!.time)
        val data = manager.getCGMHistoryByTimeRange("HIST000001", Date(start + 120_000L), Date(start + 240_000L))
        val got = data.historyList!! + data.bufferList!!
        assertEquals(listOf(2, 3, 4), got.map { it.timeOffset })
        assertEquals(listOf(102, 103, 104), got.map { it.glucose })
        // Raw values not yet received are stored encrypted as "null" and read back as missing.
        assertNull(HistoryDAO.queryTheLastBrief("HIST000001-1")!!.rawOne)

        val empty = manager.getCGMHistoryByTimeRange("HIST000001", Date(start - 60_000L), Date(start))
        assertTrue(empty.historyList!!.isEmpty() && empty.bufferList!!.isEmpty())
        assertEquals(Pair(null, null), manager.getHistoryTimeRange("HIST000002"))
    }

    @Test
    fun trendsTakeValidReadingsCappedAndSplitByDay() {
        val day = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 1, 10, 0, 0) }
        val list = listOf(70, 100, 130, 160, 190).mapIndexed { i, g ->
            record("TRND000001", i + 1, g, Date(day.timeInMillis + i * 300_000L))
        }.toMutableList()
        day.add(Calendar.DAY_OF_MONTH, 1)
        list += record("TRND000001", 300, 500, day.time)
        list += record("TRND000001", 301, 40, Date(day.timeInMillis + 60_000L), status = 2)

        // The 500 counts as 450 and the error reading not at all; each day is a series of its own.
        val t = CGMManager.instance().getGlucoseTrends(list, 80f, 140f)
        val want = Trends.compute(arrayOf(doubleArrayOf(70.0, 100.0, 130.0, 160.0, 190.0), doubleArrayOf(450.0)), 80.0, 140.0)
        assertEquals(
            listOf(want.mbg, want.ehba1c, want.gmiPercentage, want.gmiMmolPerMol, want.below, want.inRange, want.above, want.lbgi),
            listOf(t.mbg, t.hba1c, t.gmiPercentage, t.gmiMmolPerMol, t.lpt, t.mpt, t.hpt, t.lbgi),
        )
        assertEquals(
            listOf(want.prctile10, want.prctile25, want.prctile50, want.prctile75, want.prctile90, want.sd, want.cv).map { it.toList() },
            listOf(t.dailyPrctile10, t.dailyPrctile25, t.dailyPrctile50, t.dailyPrctile75, t.dailyPrctile90, t.sdbg, t.cv).map { it!!.toList() },
        )
    }

    @Test
    fun fifteenErrorsInARowAskForAReplacement() = runBlocking {
        val model = TransmitterModel(SensorEntity())
        DeviceInitializationTool.initDeviceStatus(model)
        fun errors(offsets: IntRange) = offsets.map { AidexXHistoryEntity(it, 0, 2, 0, 0) }
        // Two runs of 8, then a lone error: each check counts the runs afresh.
        DeviceInitializationTool.checkDeviceErrorStatus(model, errors(3..10) + errors(13..20))
        DeviceInitializationTool.checkDeviceErrorStatus(model, errors(25..25))
        assertNull(model.entity.needReplaceInfo)
        DeviceInitializationTool.checkDeviceErrorStatus(model, errors(26..40))
        assertEquals(Pair(true, 39), model.entity.needReplaceInfo)
    }
}
