package com.talmeria.xlib

import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.insertCgmHistoryListBlock
import com.talmeria.xlib.db.queryTheLastBrief
import com.talmeria.xlib.entity.CGMHistoryEntity
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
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
    fun trendsMatchFiguresWorkedOutByHand() {
        val day = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 1, 10, 0, 0) }
        val list = listOf(70, 100, 130, 160).mapIndexed { i, g ->
            record("TRND000001", i + 1, g, Date(day.timeInMillis + i * 300_000L))
        }.toMutableList()
        day.add(Calendar.DAY_OF_MONTH, 1)
        list += record("TRND000001", 300, 500, day.time)
        list += record("TRND000001", 301, 40, Date(day.timeInMillis + 60_000L), status = 2)

        // Worked by hand: the 500 counts as 450 and the error reading not at all, so the mean of
        // 70, 100, 130, 160, 450 is 182; range 80..140 puts 1 of 5 below and 2 above.
        val t = CGMManager.instance().getGlucoseTrends(list, 80f, 140f)
        assertEquals(182.0, t.mbg, 1e-9)
        assertEquals(228.7 / 28.7, t.hba1c, 1e-9)
        assertEquals(7.66344, t.gmiPercentage, 1e-9)
        assertEquals(869.17834, t.gmiMmolPerMol, 1e-9)
        assertEquals(20.0, t.lpt, 1e-9)
        assertEquals(40.0, t.mpt, 1e-9)
        assertEquals(40.0, t.hpt, 1e-9)
        // LBGI: only 70 (7.7552) and 100 (0.4821) carry low risk, over 5 readings.
        assertEquals(1.6474513, t.lbgi, 1e-6)
        // Day 1 percentiles sit at 12.5, 37.5, 62.5, 87.5 for 70..160; day 2 holds 450 alone.
        assertArrayEquals(doubleArrayOf(70.0, 450.0), t.dailyPrctile10, 1e-9)
        assertArrayEquals(doubleArrayOf(85.0, 450.0), t.dailyPrctile25, 1e-9)
        assertArrayEquals(doubleArrayOf(115.0, 450.0), t.dailyPrctile50, 1e-9)
        assertArrayEquals(doubleArrayOf(145.0, 450.0), t.dailyPrctile75, 1e-9)
        assertArrayEquals(doubleArrayOf(160.0, 450.0), t.dailyPrctile90, 1e-9)
        // Sample SD of day 1: sqrt(4500 / 3); CV = SD / 115.
        assertArrayEquals(doubleArrayOf(38.7298335, 0.0), t.sdbg, 1e-6)
        assertArrayEquals(doubleArrayOf(33.6781161, 0.0), t.cv, 1e-6)
    }
}
