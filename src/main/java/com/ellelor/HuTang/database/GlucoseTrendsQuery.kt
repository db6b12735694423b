/*
 * Computes glucose trend statistics for one sensor and patient and returns them to the React
 * Native caller through a Promise. run first finds the earliest and latest appTime day for that
 * pair. It then loads every reading in that day range into CGMHistoryEntity objects, converting
 * timestamps to milliseconds and time zones to minute offsets. The list goes with mg/dL thresholds
 * to CGMManager's getGlucoseTrends, and the results are copied into a bridge map. Early exits
 * resolve the promise with null and thrown errors reject it, so each path settles it once.
 */
package com.ellelor.HuTang.database

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.entity.CGMHistoryEntity
import java.util.TimeZone

class GlucoseTrendsQuery(
  private val sensorSn: String,
  private val patientId: String,
  private val promise: Promise,
  private val module: GlucoseDbModule,
  private val lowBG: Double,
  private val highBG: Double
) {
  /** 趋势查询 SQL */
  private fun getSql(table: String): String {
    // Both bounds compare date(appTime), so the range covers whole days inclusively, and the
    // timeStamp ordering hands readings to the SDK in time order. The four placeholders bind
    // sensorSn, patientId, startDay and endDay in that order.
    return """
                    SELECT sensorSn, glucose, smooth, timeStamp, appTime, appTimeZone
                    FROM $table
                    WHERE sensorSn = ?
                      AND patientId = ?
                      AND date(appTime) >= ?
                      AND date(appTime) <= ?
                    ORDER BY timeStamp ASC
                """.trimIndent()
  }

  /** 佩戴分钟数：按不同的分钟计数 */
  private fun getDuration(list: ArrayList<CGMHistoryEntity>): Int {
    // Counts distinct minute buckets, so several readings in one minute count once: timestamps
    // 60,000 and 119,999 ms both fall in minute 1. A null timestamp falls in minute 0.
    val duration = mutableSetOf<Long>()
    list.forEach {
      duration.add((it.timestamp ?: 0L) / 60000L)
    }
    return duration.count()
  }

  suspend fun run() {
    try {
      // Blank identifiers give a null result before any database is opened.
      if (sensorSn.isBlank() || patientId.isBlank()) {
        promise.resolve(null)
        return
      }

      val dbPath = module.reactContext.getDatabasePath(module.databaseName).absolutePath
      val table = module.tableName

      // 查询血糖最小/最大日期
      val startEndDayQuery =
        "SELECT date(MIN(appTime)), date(MAX(appTime)) FROM $table WHERE sensorSn = ? AND patientId = ?"

      var startDay = ""
      var endDay = ""

      val dbForDate = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
      dbForDate.rawQuery(startEndDayQuery, arrayOf(sensorSn, patientId)).use { dateCursor ->
        if (dateCursor.moveToFirst()) {
          // MIN and MAX over zero matching rows still return one row of NULLs, so this null check,
          // not moveToFirst, is what detects missing data.
          if (!dateCursor.isNull(0)) {
            startDay = dateCursor.getString(0) ?: ""
            endDay = dateCursor.getString(1) ?: ""
          }
        }
      }
      dbForDate.close()

      if (startDay.isBlank()) {
        promise.resolve(null)
        return
      }

      // 无结束日期时使用开始日期
      if (endDay.isBlank()) {
        endDay = startDay
      }

      val cgmList = ArrayList<CGMHistoryEntity>()
      val sql = getSql(table)
      val dbForQuery = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
      // When only one day has data, startDay and endDay are equal and the query covers just that
      // day.
      dbForQuery.rawQuery(sql, arrayOf(sensorSn, patientId, startDay, endDay)).use { cursor ->
        while (cursor.moveToNext()) {
          val cgmHistoryEntity = CGMHistoryEntity()
          val sn = cursor.getString(0) ?: ""
          val glucose = cursor.getInt(1)
          // A NULL smooth becomes 0, and because only positive values are copied, the entity's
          // smooth is then left unset.
          val smooth = if (cursor.isNull(2)) 0 else cursor.getInt(2)
          // The timestamp is read as text, and a value that does not parse as a number becomes 0.
          val timestampStr = cursor.getString(3) ?: "0"
          val appTime = cursor.getString(4) ?: ""
          val appTimeZone = cursor.getString(5) ?: ""

          cgmHistoryEntity.deviceSn = sn
          cgmHistoryEntity.glucose = glucose
          if (smooth > 0) {
            cgmHistoryEntity.smooth = smooth.toFloat()
          }
          // Values below 10,000,000,000 are taken as seconds, so 5,000,000,000 becomes
          // 5,000,000,000,000 ms, while 12,000,000,000 is kept as milliseconds.
          val timestamp = timestampStr.toLongOrNull() ?: 0L
          // 秒级时间戳换算为毫秒
          cgmHistoryEntity.timestamp =
            if (timestamp < 10000000000L) {
              timestamp * 1000L
            } else {
              timestamp
            }
          cgmHistoryEntity.appTime = appTime
          cgmHistoryEntity.appTimeZone = appTimeZone
          // 根据 appTimeZone 计算时区偏移（分钟）
          if (appTimeZone.isNotBlank()) {
            try {
              val tz = TimeZone.getTimeZone(appTimeZone)
              // rawOffset ignores daylight saving: a raw offset of 28,800,000 ms gives 480
              // minutes. Unknown zone IDs resolve to GMT rather than throwing, which also yields
              // 0, and a blank zone leaves timeOffset untouched.
              cgmHistoryEntity.timeOffset = tz.rawOffset / 1000 / 60
            } catch (e: Exception) {
              cgmHistoryEntity.timeOffset = 0
            }
          }
          // Every row is marked valid with no warning event before the SDK sees it.
          cgmHistoryEntity.glucoseIsValid = 1
          cgmHistoryEntity.eventWarning = 0

          cgmList.add(cgmHistoryEntity)
        }
      }
      dbForQuery.close()

      Log.d("GlucoseDb", "getGlucoseTrendsBySn: sn=$sensorSn, range=$startDay~$endDay, count=${cgmList.size}")

      if (cgmList.isEmpty()) {
        promise.resolve(null)
        return
      }

      // 加载 SDK 原生库
      try {
        // A load failure is only logged. If native code is then needed, an UnsatisfiedLinkError
        // from the SDK call reaches the outer catch as NATIVE_LIB_ERROR.
        System.loadLibrary("cgat-lib")
      } catch (e: UnsatisfiedLinkError) {
        Log.w("GlucoseDb", "loadLibrary: ${e.message}")
      }

      // 佩戴时长（分钟）
      val timerMinutes = getDuration(cgmList)

      // 由 SDK 计算趋势指标，阈值由 mmol/L 换算为 mg/dL
      val glucoseTrendEntity = CGMManager.instance().getGlucoseTrends(
        cgmList,
        (lowBG * 18).toFloat(),
        (highBG * 18).toFloat()
      )

      Log.d("GlucoseDb", "getGlucoseTrendsBySn result: mbg=${glucoseTrendEntity?.mbg}, mpt=${glucoseTrendEntity?.mpt}, lpt=${glucoseTrendEntity?.lpt}, hpt=${glucoseTrendEntity?.hpt}")

      // A null result, or a mean that is zero, negative or NaN, resolves null. The negated
      // comparison also catches NaN.
      if (glucoseTrendEntity == null || !(glucoseTrendEntity.mbg > 0.0)) {
        promise.resolve(null)
        return
      }

      // 构建返回结果
      val resultMap = Arguments.createMap().apply {
        // 佩戴分钟数
        putInt("wearMinutes", timerMinutes)

        // mbg：Mean Blood Glucose，平均血糖
        putDouble("mbg", glucoseTrendEntity.mbg)

        // ehba1c is left out instead of being sent as zero. Null or empty percentile, sdbg and cv
        // arrays are also left out, so callers must treat these keys as optional.
        if (glucoseTrendEntity.hba1c > 0.0) {
          // ehba1c：Estimated Hemoglobin A1c，估算糖化血红蛋白
          putDouble("ehba1c", glucoseTrendEntity.hba1c)
        }

        // mpt：目标范围内的时间占比
        putDouble("mpt", glucoseTrendEntity.mpt)
        // lpt：低于目标下限的时间占比
        putDouble("lpt", glucoseTrendEntity.lpt)
        // hpt：高于目标上限的时间占比
        putDouble("hpt", glucoseTrendEntity.hpt)

        // 每日百分位数
        glucoseTrendEntity.dailyPrctile10?.let {
          if (it.isNotEmpty()) {
            val arr = Arguments.createArray()
            it.forEach { v -> arr.pushDouble(v) }
            putArray("dailyPrctile10", arr)
          }
        }
        glucoseTrendEntity.dailyPrctile25?.let {
          if (it.isNotEmpty()) {
            val arr = Arguments.createArray()
            it.forEach { v -> arr.pushDouble(v) }
            putArray("dailyPrctile25", arr)
          }
        }
        glucoseTrendEntity.dailyPrctile50?.let {
          if (it.isNotEmpty()) {
            val arr = Arguments.createArray()
            it.forEach { v -> arr.pushDouble(v) }
            putArray("dailyPrctile50", arr)
          }
        }
        glucoseTrendEntity.dailyPrctile75?.let {
          if (it.isNotEmpty()) {
            val arr = Arguments.createArray()
            it.forEach { v -> arr.pushDouble(v) }
            putArray("dailyPrctile75", arr)
          }
        }
        glucoseTrendEntity.dailyPrctile90?.let {
          if (it.isNotEmpty()) {
            val arr = Arguments.createArray()
            it.forEach { v -> arr.pushDouble(v) }
            putArray("dailyPrctile90", arr)
          }
        }

        // sdbg：Standard Deviation Blood Glucose，血糖变异度
        if (glucoseTrendEntity.sdbg != null && glucoseTrendEntity.sdbg!!.isNotEmpty()) {
          val arr = Arguments.createArray()
          glucoseTrendEntity.sdbg!!.forEach { v -> arr.pushDouble(v) }
          putArray("sdbg", arr)
        }
        // cv：Coefficient of Variation，血糖稳定度
        if (glucoseTrendEntity.cv != null && glucoseTrendEntity.cv!!.isNotEmpty()) {
          val arr = Arguments.createArray()
          glucoseTrendEntity.cv!!.forEach { v -> arr.pushDouble(v) }
          putArray("cv", arr)
        }
      }

      promise.resolve(resultMap)
    } catch (e: UnsatisfiedLinkError) {
      // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own branch. Other
      // Errors are not caught here.
      promise.reject("NATIVE_LIB_ERROR", e.message, e)
    } catch (e: Exception) {
      promise.reject("DB_QUERY_ERROR", e.message, e)
    }
  }
}
