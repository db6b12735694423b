package com.talmeria.xlib

import android.content.Context
import cgat.Trends
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.queryHistoryByTimeRange
import com.talmeria.xlib.entity.CGMDataEntity
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.GlucoseTrendEntity
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/**
 * The SDK's entry point, one per process.
 */
class CGMManager private constructor() {
    companion object {
        var context: Context? = null
        val mainScope: CoroutineScope = MainScope()
        private val manager = CGMManager()

        fun instance(): CGMManager = manager
    }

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
        val days = list.filter { it.isGlucoseIsValid() && it.glucose != null && it.timestamp != null }
            .sortedWith(GlucoseTrendComparator<CGMHistoryEntity>())
            .groupBy { Date(it.timestamp!!).getStart().timeInMillis }
            .values.map { day ->
                day.map { it.glucose!!.toFloat().coerceIn(GLUCOSE_LOW_LIMIT, GLUCOSE_UP_LIMIT).toDouble() }.toDoubleArray()
            }
        val trends = Trends.compute(days.toTypedArray(), low.toDouble(), high.toDouble())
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
