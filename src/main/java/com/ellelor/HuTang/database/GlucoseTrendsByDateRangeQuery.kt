/*
 * Reads one patient's glucose rows for an inclusive date range from the app's SQLite table and
 * turns each row into a CGMHistoryEntity. While reading, it counts the distinct minutes covered as
 * wear time. The list and the low/high bounds, each scaled by 18.0, go to
 * CGMManager.getGlucoseTrends. The figures it returns are copied into a React Native map. The
 * promise resolves with null when there is nothing to report, resolves with the map on success, or
 * is rejected with an error code.
 */
package com.ellelor.HuTang.database

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.entity.CGMHistoryEntity
import java.util.TimeZone

/**
 * The body makes no suspending calls, so the database read and native call block whichever thread
 * or dispatcher invokes it.
 */
internal suspend fun GlucoseDbModule.queryGlucoseTrendsByDateRange(
    patientId: String,
    startDate: String,
    promise: Promise,
    endDate: String?,
    low: Double,
    high: Double,
) {
    try {
        // A blank patientId or startDate resolves null rather than rejecting, giving callers the
        // same result as an empty range.
        if (patientId.isBlank() || startDate.isBlank()) {
            promise.resolve(null)
            return
        }

        // A missing or blank endDate narrows the query to the single day given by startDate.
        val endDateParam = if (endDate.isNullOrBlank()) startDate else endDate

        val dbPath = reactContext.getDatabasePath(databaseName).absolutePath
        // The database is opened read-only on every call and is closed only after the cursor has
        // been fully read.
        val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)

        val historyList = ArrayList<CGMHistoryEntity>()
        val minuteBuckets = HashSet<Long>()

        // date(appTime) yields text, so both inclusive bounds are compared as strings and must use
        // the same year-month-day form. Ordering by timeStamp hands readings to the native routine
        // oldest first.
        val sql = """
                    SELECT sensorSn, glucose, smooth, timeStamp, appTime, appTimeZone
                    FROM $tableName
                    WHERE patientId = ?
                      AND date(appTime) >= ?
                      AND date(appTime) <= ?
                    ORDER BY timeStamp ASC
                """.trimIndent()

        val cursor = db.rawQuery(
            sql,
            arrayOf(patientId, startDate, endDateParam)
        )
        val convertStart = SystemClock.elapsedRealtime()
        cursor.use { cursor ->
            while (cursor.moveToNext()) {
                val entity = CGMHistoryEntity()
                entity.deviceSn = cursor.getString(0) ?: ""
                entity.glucose = cursor.getInt(1)
                // A null, zero or negative smooth leaves entity.smooth at its default.
                val smooth = if (cursor.isNull(2)) 0 else cursor.getInt(2)
                if (smooth > 0) {
                    entity.smooth = smooth.toFloat()
                }
                val timeStr = cursor.getString(3) ?: "0"
                var timestampMs = timeStr.toLongOrNull() ?: 0L
                // Values below 10,000,000,000 are taken as seconds, so 1700000000 becomes
                // 1700000000000. A null or unparsable time becomes 0 and stays 0.
                if (timestampMs < 10_000_000_000L) {
                    timestampMs *= 1000L  // 秒 → 毫秒
                }
                // Integer division puts 1700000040000 and 1700000059000 both in bucket 28333334,
                // so they count as one wear minute.
                entity.timestamp = timestampMs
                // 按分钟去重, 用于统计佩戴分钟数
                minuteBuckets.add(timestampMs / (60 * 1000))
                entity.appTime = cursor.getString(4) ?: ""
                entity.appTimeZone = cursor.getString(5) ?: ""

                if (entity.appTimeZone.isNotBlank()) {
                    try {
                        // An unknown ID makes getTimeZone return GMT, which also gives 0.
                        // rawOffset ignores daylight saving, so 28800000 ms becomes 480 minutes.
                        val tz = TimeZone.getTimeZone(entity.appTimeZone)
                        entity.timeOffset = tz.rawOffset / 1000 / 60
                    } catch (e: Exception) {
                        entity.timeOffset = 0
                    }
                } else {
                    entity.timeOffset = 0
                }

                // Every row is marked valid with no warning, whatever was stored.
                entity.glucoseIsValid = 1
                entity.eventWarning = 0

                historyList.add(entity)
            }
        }
        val convertCost = SystemClock.elapsedRealtime() - convertStart
        Log.d(
            "GlucoseDb",
            "convert historyList size=${historyList.size}, cost=${convertCost}ms, range=$startDate~$endDateParam"
        )

        db.close()
        // This counts distinct minutes, not rows, so duplicate readings in one minute add nothing.
        val wearMinutes = minuteBuckets.size
        Log.d("GlucoseDb", "historyList size: ${historyList.size}, wearMinutes: $wearMinutes")

        if (historyList.isEmpty()) {
            promise.resolve(null)
            return
        }

        try {
            // A failure here is only logged. If the library is truly absent, the native call below
            // throws UnsatisfiedLinkError, which reaches the outer handler.
            System.loadLibrary("cgat-lib")
        } catch (e: UnsatisfiedLinkError) {
            Log.w("GlucoseDb", "loadLibrary cgat-lib failed or already loaded: ${e.message}")
        }

        // For example, low 3.9 becomes 70.2f before being passed to the native call.
        val min = (low * 18.0).toFloat()
        val max = (high * 18.0).toFloat()
        val cgmManager = CGMManager.instance()
        val trendsData = cgmManager.getGlucoseTrends(historyList, min, max)
        Log.d("GlucoseDb", "getGlucoseTrends data: $trendsData")

        // Writing !(mbg > 0) also treats NaN as no data.
        if (trendsData == null || !(trendsData.mbg > 0)) {
            promise.resolve(null)
            return
        }

        val result = Arguments.createMap()

        result.putInt("wearMinutes", wearMinutes)
        result.putDouble("mbg", trendsData.mbg)

        // 可选字段: 仅在大于 0 时写入
        if (trendsData.hba1c > 0) {
            result.putDouble("ehba1c", trendsData.hba1c)
        }

        result.putDouble("lpt", trendsData.lpt)
        result.putDouble("mpt", trendsData.mpt)
        result.putDouble("hpt", trendsData.hpt)
        result.putDouble("lbgi", trendsData.lbgi)

        // 可选字段: 仅在大于 0 时写入
        if (trendsData.gmiPercentage > 0) {
            result.putDouble("gmiPercentage", trendsData.gmiPercentage)
        }
        if (trendsData.gmiMmolPerMol > 0) {
            result.putDouble("gmiMmolPerMol", trendsData.gmiMmolPerMol)
        }

        // Each array below is added only when it is non-null and non-empty, so the JavaScript side
        // must allow these keys to be absent.
        trendsData.dailyPrctile10?.let { array ->
            if (array.isNotEmpty()) {
                val data = Arguments.createArray()
                for (v in array) {
                    data.pushDouble(v)
                }
                result.putArray("dailyPrctile10", data)
            }
        }
        trendsData.dailyPrctile25?.let { array ->
            if (array.isNotEmpty()) {
                val data = Arguments.createArray()
                for (v in array) {
                    data.pushDouble(v)
                }
                result.putArray("dailyPrctile25", data)
            }
        }
        trendsData.dailyPrctile50?.let { array ->
            if (array.isNotEmpty()) {
                val data = Arguments.createArray()
                for (v in array) {
                    data.pushDouble(v)
                }
                result.putArray("dailyPrctile50", data)
            }
        }
        trendsData.dailyPrctile75?.let { array ->
            if (array.isNotEmpty()) {
                val data = Arguments.createArray()
                for (v in array) {
                    data.pushDouble(v)
                }
                result.putArray("dailyPrctile75", data)
            }
        }
        trendsData.dailyPrctile90?.let { array ->
            if (array.isNotEmpty()) {
                val data = Arguments.createArray()
                for (v in array) {
                    data.pushDouble(v)
                }
                result.putArray("dailyPrctile90", data)
            }
        }
        trendsData.sdbg?.let { array ->
            if (array.isNotEmpty()) {
                val data = Arguments.createArray()
                for (v in array) {
                    data.pushDouble(v)
                }
                result.putArray("sdbg", data)
            }
        }
        trendsData.cv?.let { array ->
            if (array.isNotEmpty()) {
                val data = Arguments.createArray()
                for (v in array) {
                    data.pushDouble(v)
                }
                result.putArray("cv", data)
            }
        }

        promise.resolve(result)
    } catch (e: UnsatisfiedLinkError) {
        Log.e("GlucoseDb", "Native library not loaded for getGlucoseTrends", e)
        promise.reject("NATIVE_LIB_ERROR", "cgat native library not available: ${e.message}", e)
    } catch (e: Exception) {
        promise.reject("DB_QUERY_ERROR", e.message, e)
    }
}
