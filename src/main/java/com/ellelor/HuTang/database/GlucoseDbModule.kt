/*
 * Exposes CGM history stored in the local SQLite file to JavaScript as React Native promise
 * methods, each running on mtxScope rather than the bridge thread. Each query opens the database
 * read-only, turns matching rows into CGMHistoryEntity objects ordered by timestamp, and passes
 * them to CGMManager.getGlucoseTrends with the low and high thresholds scaled by 18. A result with
 * a positive mbg is returned as a map holding mbg and, when positive, ehba1c; empty input, no rows
 * or no usable result resolve null instead of rejecting. The stats method also returns the highest
 * and lowest readings, converted back by dividing by 18.
 */
package com.ellelor.HuTang.database

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.ellelor.HuTang.weitai.CgatDispatcher
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.GlucoseTrendEntity
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 直接从 SQLite 数据库 (needle.db / glucose_data) 读取血糖数据并使用 CGMManager 计算趋势
 */
class GlucoseDbModule(internal val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "GlucoseDb"
    }

    /**
     * The database file name is resolved through getDatabasePath on every query, and the table
     * name is interpolated directly into each SQL string rather than bound as a parameter.
     */
    internal val databaseName = "needle.db"
    internal val tableName = "glucose_data"

    /**
     * SupervisorJob keeps one failed query from cancelling the other queries launched on this
     * scope.
     */
    private val mtxScope = CoroutineScope(SupervisorJob() + CgatDispatcher.dispatcher)

    override fun getName(): String = "GlucoseDb"

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Cancels the scope when the React instance is torn down, so queued coroutines do not
        // outlive the module.
        mtxScope.cancel()
    }

    @ReactMethod
    fun getDatabasePath(promise: Promise) {
        try {
            // Resolves the absolute path of the database file inside the app's databases
            // directory.
            promise.resolve(reactContext.getDatabasePath(databaseName).absolutePath)
        } catch (e: Exception) {
            promise.reject("DB_PATH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getGlucoseTrendsByDateRange(
        patientId: String,
        startDate: String,
        endDate: String?,
        low: Double,
        high: Double,
        promise: Promise,
    ) {
        // Returns at once; the launched coroutine owns the promise and must settle it.
        mtxScope.launch {
            queryGlucoseTrendsByDateRange(patientId, startDate, promise, endDate, low, high)
        }
    }

    @ReactMethod
    fun getGlucoseTrendsBySn(
        sensorSn: String,
        patientId: String,
        low: Double,
        high: Double,
        promise: Promise,
    ) {
        mtxScope.launch {
            GlucoseTrendsQuery(sensorSn, patientId, promise, this@GlucoseDbModule, low, high).run()
        }
    }

    @ReactMethod
    fun getGlucoseStatsBySnAndDates(
        sensorSn: String,
        patientId: String,
        dates: ReadableArray,
        low: Double,
        high: Double,
        promise: Promise,
    ) {
        mtxScope.launch {
            try {
                // Missing identifiers or an empty date list resolve null rather than reject, so
                // callers can treat "nothing to show" uniformly.
                if (sensorSn.isBlank() || patientId.isBlank() || dates.size() == 0) {
                    promise.resolve(null)
                    return@launch
                }

                // Null array entries map to "" and are then dropped with blank ones, so ["", "D"]
                // leaves one date; if nothing survives, the method resolves null.
                val datesList = (0 until dates.size()).map { dates.getString(it) ?: "" }.filter { it.isNotBlank() }
                if (datesList.isEmpty()) {
                    promise.resolve(null)
                    return@launch
                }

                val dbPath = reactContext.getDatabasePath(databaseName).absolutePath
                val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
                val historyList = ArrayList<CGMHistoryEntity>()

                // Calculate statistics during iteration
                var maxGlucose = 0 // mg/dL
                var maxGlucoseTime = ""
                // Max starts at 0 and min at Int.MAX_VALUE, so the first positive reading sets
                // both; if min never moves, it is later reported as 0.0.
                var minGlucose = Int.MAX_VALUE // mg/dL
                var minGlucoseTime = ""

                // One "?" per date, so three dates give "?, ?, ?" for the IN list.
                val placeholders = datesList.joinToString(", ") { "?" }
                val sql = """
                    SELECT sensorSn, glucose, smooth, timeStamp, appTime, appTimeZone
                    FROM $tableName
                    WHERE sensorSn = ?
                      AND patientId = ?
                      AND date(appTime) IN ($placeholders)
                    ORDER BY timeStamp ASC
                """.trimIndent()

                // Argument order must match the placeholders: sensorSn, patientId, then each date
                // in list order.
                val args = (listOf(sensorSn, patientId) + datesList).toTypedArray()

                db.rawQuery(sql, args).use { cursor ->
                    while (cursor.moveToNext()) {
                        val history = CGMHistoryEntity()
                        history.deviceSn = cursor.getString(0) ?: ""
                        val glucose = cursor.getInt(1)
                        // A NULL smooth becomes 0, which the check below treats as "leave smooth
                        // unset".
                        val smooth = if (cursor.isNull(2)) 0 else cursor.getInt(2)
                        var ts = cursor.getString(3)?.toLongOrNull() ?: 0L
                        // Values below 10^10 are treated as seconds and scaled to milliseconds,
                        // e.g. 1600000000 becomes 1600000000000; an unparsable value stays 0.
                        if (ts < 10000000000L) ts *= 1000
                        val appTime = cursor.getString(4) ?: ""
                        val appTimeZone = cursor.getString(5) ?: ""
                        history.glucose = glucose
                        if (smooth > 0) history.smooth = smooth.toFloat()
                        history.timestamp = ts
                        history.appTime = appTime
                        history.appTimeZone = appTimeZone
                        if (appTimeZone.isNotBlank()) {
                            try {
                                // rawOffset is in milliseconds, so dividing by 1000 and 60 yields
                                // minutes, e.g. 28800000 gives 480; daylight saving is not
                                // included, and an unknown ID yields GMT and so 0.
                                history.timeOffset = TimeZone.getTimeZone(appTimeZone).rawOffset / 1000 / 60
                            } catch (_: Exception) {
                                history.timeOffset = 0
                            }
                        }
                        // Every row is marked valid with no event warning before it is handed to
                        // the trend calculation.
                        history.glucoseIsValid = 1
                        history.eventWarning = 0

                        // Track max and min glucose
                        if (glucose > maxGlucose) {
                            // Strict comparison keeps the earliest time for a tied maximum,
                            // because rows arrive ordered by timestamp ascending.
                            maxGlucose = glucose
                            maxGlucoseTime = appTime
                        }
                        // Zero readings are excluded from the minimum, so a 0 never becomes the
                        // reported low.
                        if (glucose > 0 && glucose < minGlucose) {
                            minGlucose = glucose
                            minGlucoseTime = appTime
                        }

                        historyList.add(history)
                    }
                }
                db.close()

                Log.d(TAG, "getGlucoseStatsBySnAndDates: sn=$sensorSn, dates=$datesList, count=${historyList.size}")

                if (historyList.isEmpty()) {
                    promise.resolve(null)
                    return@launch
                }

                try {
                    // A load failure is only logged; if the native code is then really missing,
                    // the CGMManager call throws UnsatisfiedLinkError, which the outer catch turns
                    // into NATIVE_LIB_ERROR.
                    System.loadLibrary("cgat-lib")
                } catch (e: UnsatisfiedLinkError) {
                    Log.w(TAG, "loadLibrary: ${e.message}")
                }

                val manager = CGMManager.instance()
                // The thresholds are multiplied by 18 to match the readings' unit, e.g. low 3.9
                // becomes 70.2f and high 10.0 becomes 180f.
                val result = manager.getGlucoseTrends(
                    historyList,
                    (low * 18).toFloat(),
                    (high * 18).toFloat(),
                )

                Log.d(TAG, "getGlucoseStatsBySnAndDates result: mbg=${result?.mbg}")

                if (result != null && result.mbg > 0) {
                    // Max and min values are converted with mgDlToMmol, and their times are
                    // shortened with formatAppTime; a min left at Int.MAX_VALUE is reported as 0.0
                    // with an empty time.
                    val stats = Arguments.createMap().apply {
                        putDouble("mbg", result.mbg)
                        if (result.hba1c > 0) putDouble("ehba1c", result.hba1c)
                        // Add max glucose (convert mg/dL to mmol/L)
                        putDouble("maxGlucose", mgDlToMmol(maxGlucose))
                        putString("maxGlucoseTime", formatAppTime(maxGlucoseTime))
                        // Add min glucose (convert mg/dL to mmol/L)
                        putDouble("minGlucose", if (minGlucose < Int.MAX_VALUE) mgDlToMmol(minGlucose) else 0.0)
                        putString("minGlucoseTime", formatAppTime(minGlucoseTime))
                    }
                    promise.resolve(stats)
                } else {
                    promise.resolve(null)
                }
            } catch (e: UnsatisfiedLinkError) {
                promise.reject("NATIVE_LIB_ERROR", e.message, e)
            } catch (e: Exception) {
                promise.reject("DB_QUERY_ERROR", e.message, e)
            }
        }
    }

    private fun mgDlToMmol(mgDl: Int): Double {
        // Divides by 18 and rounds to one decimal, e.g. 100 gives 5.555…, then 55.55 is rounded to
        // 56, giving 5.6.
        return Math.round(mgDl / 18.0 * 10.0) / 10.0
    }

    private fun formatAppTime(appTime: String): String {
        // Expects "YYYY-MM-DD hh:mm:ss" and returns "MM.DD hh:mm"; input without a space, or with
        // fewer than three dash-separated date parts, gives "".
        val parts = appTime.split(" ")
        if (parts.size < 2) return ""
        val dateParts = parts[0].split("-")
        if (dateParts.size < 3) return ""
        return "${dateParts[1]}.${dateParts[2]} ${parts[1].take(5)}"
    }

    @ReactMethod
    fun getGlucoseTrendsBySnAndDate(
        sensorSn: String,
        patientId: String,
        date: String,
        low: Double,
        high: Double,
        promise: Promise,
    ) {
        // As with the other trend methods, the promise is settled inside the launched coroutine.
        mtxScope.launch {
            fetchGlucoseTrendsBySnAndDate(sensorSn, patientId, date, promise, low, high)
        }
    }

    private suspend fun runGlucoseTrendsByDateRange(
        patientId: String,
        startDate: String,
        endDate: String?,
        low: Double,
        high: Double,
        promise: Promise,
    ) {
        try {
            // Only patientId and startDate are required; rows from every sensor of the patient are
            // included.
            if (patientId.isBlank() || startDate.isBlank()) {
                promise.resolve(null)
                return
            }
            // A null or blank endDate makes the range a single day; BETWEEN is inclusive, so both
            // end days are counted.
            val end = if (endDate.isNullOrBlank()) startDate else endDate
            val sql = """
                SELECT sensorSn, glucose, smooth, timeStamp, appTime, appTimeZone
                FROM $tableName
                WHERE patientId = ?
                  AND date(appTime) BETWEEN ? AND ?
                ORDER BY timeStamp ASC
            """.trimIndent()
            // Errors from the query or the native calculation inside resolveTrends reach the
            // catches below and reject the promise.
            resolveTrends(queryHistory(sql, arrayOf(patientId, startDate, end)), low, high, promise)
        } catch (e: UnsatisfiedLinkError) {
            promise.reject("NATIVE_LIB_ERROR", e.message, e)
        } catch (e: Exception) {
            promise.reject("DB_QUERY_ERROR", e.message, e)
        }
    }

    private suspend fun runGlucoseTrendsBySn(
        sensorSn: String,
        patientId: String,
        low: Double,
        high: Double,
        promise: Promise,
    ) {
        try {
            if (sensorSn.isBlank() || patientId.isBlank()) {
                promise.resolve(null)
                return
            }
            // Reads every stored reading for this sensor and patient, with no date limit.
            val sql = """
                SELECT sensorSn, glucose, smooth, timeStamp, appTime, appTimeZone
                FROM $tableName
                WHERE sensorSn = ?
                  AND patientId = ?
                ORDER BY timeStamp ASC
            """.trimIndent()
            resolveTrends(queryHistory(sql, arrayOf(sensorSn, patientId)), low, high, promise)
        } catch (e: UnsatisfiedLinkError) {
            promise.reject("NATIVE_LIB_ERROR", e.message, e)
        } catch (e: Exception) {
            promise.reject("DB_QUERY_ERROR", e.message, e)
        }
    }

    private suspend fun runGlucoseTrendsBySnAndDate(
        sensorSn: String,
        patientId: String,
        date: String,
        low: Double,
        high: Double,
        promise: Promise,
    ) {
        try {
            if (sensorSn.isBlank() || patientId.isBlank() || date.isBlank()) {
                promise.resolve(null)
                return
            }
            // date() takes the day part of appTime, so only rows whose local day string equals
            // date are read.
            val sql = """
                SELECT sensorSn, glucose, smooth, timeStamp, appTime, appTimeZone
                FROM $tableName
                WHERE sensorSn = ?
                  AND patientId = ?
                  AND date(appTime) = ?
                ORDER BY timeStamp ASC
            """.trimIndent()
            resolveTrends(queryHistory(sql, arrayOf(sensorSn, patientId, date)), low, high, promise)
        } catch (e: UnsatisfiedLinkError) {
            promise.reject("NATIVE_LIB_ERROR", e.message, e)
        } catch (e: Exception) {
            promise.reject("DB_QUERY_ERROR", e.message, e)
        }
    }

    // Reads rows of (sensorSn, glucose, smooth, timeStamp, appTime, appTimeZone) into history entities
    private fun queryHistory(sql: String, args: Array<String>): ArrayList<CGMHistoryEntity> {
        val dbPath = reactContext.getDatabasePath(databaseName).absolutePath
        val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
        val historyList = ArrayList<CGMHistoryEntity>()
        // The finally block closes the database even when the query or a row conversion throws;
        // the row mapping is the same as in the stats method, without min/max tracking.
        try {
            db.rawQuery(sql, args).use { cursor ->
                while (cursor.moveToNext()) {
                    val history = CGMHistoryEntity()
                    history.deviceSn = cursor.getString(0) ?: ""
                    history.glucose = cursor.getInt(1)
                    val smooth = if (cursor.isNull(2)) 0 else cursor.getInt(2)
                    if (smooth > 0) history.smooth = smooth.toFloat()
                    var ts = cursor.getString(3)?.toLongOrNull() ?: 0L
                    if (ts < 10000000000L) ts *= 1000
                    history.timestamp = ts
                    history.appTime = cursor.getString(4) ?: ""
                    val appTimeZone = cursor.getString(5) ?: ""
                    history.appTimeZone = appTimeZone
                    if (appTimeZone.isNotBlank()) {
                        try {
                            history.timeOffset = TimeZone.getTimeZone(appTimeZone).rawOffset / 1000 / 60
                        } catch (_: Exception) {
                            history.timeOffset = 0
                        }
                    }
                    history.glucoseIsValid = 1
                    history.eventWarning = 0
                    historyList.add(history)
                }
            }
        } finally {
            db.close()
        }
        return historyList
    }

    private suspend fun resolveTrends(
        historyList: ArrayList<CGMHistoryEntity>,
        low: Double,
        high: Double,
        promise: Promise,
    ) {
        // No rows resolves null without loading the native library or calling CGMManager.
        if (historyList.isEmpty()) {
            promise.resolve(null)
            return
        }

        try {
            System.loadLibrary("cgat-lib")
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "loadLibrary: ${e.message}")
        }

        // An UnsatisfiedLinkError from this call is not caught here; it propagates to the calling
        // run method.
        val result: GlucoseTrendEntity? = CGMManager.instance().getGlucoseTrends(
            historyList,
            (low * 18).toFloat(),
            (high * 18).toFloat(),
        )

        // A null result or a non-positive mbg both resolve null; ehba1c is added only when hba1c
        // is positive.
        if (result != null && result.mbg > 0) {
            val trends = Arguments.createMap().apply {
                putDouble("mbg", result.mbg)
                if (result.hba1c > 0) putDouble("ehba1c", result.hba1c)
            }
            promise.resolve(trends)
        } else {
            promise.resolve(null)
        }
    }
}
