/*
 * Reads one sensor's stored readings for a patient and a calendar day from a local SQLite table
 * and turns each row into a CGMHistoryEntity. While reading, it counts distinct minutes that have
 * data as the wear time, then finds the highest and lowest glucose with their HH:mm times. It
 * passes the list to CGMManager.getGlucoseTrends, using thresholds converted from mmol/L to mg/dL.
 * The React Native promise gets a map of metrics plus the raw readings, or null when the inputs
 * are blank, no rows match, or mbg is not positive. Errors reject the promise with a code.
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
 * 获取指定传感器序列号和日期的血糖趋势数据
 *
 * @param sensorSn 传感器序列号
 * @param patientId 患者ID
 * @param date 日期字符串（格式：yyyy-MM-dd）
 * @param promise Promise 回调
 * @param lowGlucose 低血糖阈值 (mmol/L)
 * @param highGlucose 高血糖阈值 (mmol/L)
 */
suspend fun GlucoseDbModule.fetchGlucoseTrendsBySnAndDate(
  sensorSn: String,
  patientId: String,
  date: String,
  promise: Promise,
  lowGlucose: Double,
  highGlucose: Double
) {
  try {
    Log.e("GlucoseDb", "========== getGlucoseTrendsBySnAndDate START ==========")
    Log.e("GlucoseDb", "params: sn=$sensorSn, patientId=$patientId, date=$date")

    // Blank input resolves with null rather than rejecting, so the caller sees it the same way as
    // a day with no data.
    if (sensorSn.isBlank() || patientId.isBlank() || date.isBlank()) {
      Log.e("GlucoseDb", "sensorSn or date is blank, returning null")
      promise.resolve(null)
      return
    }

    // 1️⃣ 读取接口已落盘的血糖数据
    val dbPath = reactContext.getDatabasePath(databaseName).absolutePath
    // The database is opened read-only and is closed once the cursor has been read in full.
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)

    val historyList = mutableListOf<CGMHistoryEntity>()
    var minutes = 0
    // Each key is a whole minute since the epoch, so several readings in one minute count once;
    // 1700000000000 and 1700000030000 both map to 28333333.
    val minuteBuckets = HashSet<Long>()

    // 一次查询该传感器该日期所有数据，避免多次 IO
    val sql = """
            SELECT sensorSn, glucose, smooth, timeStamp, appTime, appTimeZone
            FROM $tableName
            WHERE sensorSn = ?
              AND patientId = ?
              AND date(appTime) = ?
            ORDER BY timeStamp ASC
        """.trimIndent()

    // The date() filter matches the yyyy-MM-dd part of appTime against the date argument. ORDER BY
    // gives historyList in time order, which the max/min tie-breaking below relies on.
    val query = db.rawQuery(sql, arrayOf(sensorSn, patientId, date))
    val startMapMs = SystemClock.elapsedRealtime()
    query.use { cursor ->
      while (cursor.moveToNext()) {
        val entity = CGMHistoryEntity()
        val deviceSn = cursor.getString(0) ?: ""
        val glucose = cursor.getInt(1)
        // A null smooth becomes 0, and then the entity's smooth is left unset.
        val smooth = if (cursor.isNull(2)) 0 else cursor.getInt(2)
        val timeStampText = cursor.getString(3) ?: "0"
        val appTime = cursor.getString(4) ?: ""
        val appTimeZone = cursor.getString(5) ?: ""

        entity.deviceSn = deviceSn
        entity.glucose = glucose
        if (smooth > 0) {
          entity.smooth = smooth.toFloat()
        }

        // 秒级时间戳转换为毫秒
        val tsParsed = timeStampText.toLongOrNull() ?: 0L
        // Values below 10^10 are taken as seconds and scaled, so 1700000000 becomes 1700000000000.
        // Values already in milliseconds pass through unchanged, and unparseable text becomes 0.
        val tsMillis = if (tsParsed < 10_000_000_000L) tsParsed * 1000 else tsParsed
        entity.timestamp = tsMillis

        minuteBuckets.add(tsMillis / (1000 * 60))

        entity.appTime = appTime
        entity.appTimeZone = appTimeZone

        // 时区偏移（分钟），只取标准偏移，不含夏令时
        if (appTimeZone.isNotBlank()) {
          try {
            val tz = TimeZone.getTimeZone(appTimeZone)
            // rawOffset ignores daylight saving. Asia/Shanghai gives 28800000 ms, which is 480
            // minutes. An unknown ID makes getTimeZone return GMT, which gives 0.
            val totalOffset = tz.rawOffset
            entity.timeOffset = totalOffset / 1000 / 60
          } catch (e: Exception) {
            entity.timeOffset = 0
          }
        } else {
          entity.timeOffset = 0
        }

        // Every row is marked valid and free of warnings before the native calculation.
        entity.glucoseIsValid = 1

        entity.eventWarning = 0

        historyList.add(entity)
      }
    }
    val mapCostTime = SystemClock.elapsedRealtime() - startMapMs
    Log.e("GlucoseDb", "convert historyList size=${historyList.size}, cost=${mapCostTime}ms, date=$date, sn=$sensorSn")
    Log.e("GlucoseDb", "db rows fetched: ${historyList.size}")

    db.close()

    // 佩戴时长：有数据的不同分钟数
    minutes = minuteBuckets.size

    Log.e("GlucoseDb", "historyList size: ${historyList.size}, wearMinutes: $minutes")

    // 如果没有数据，返回 null
    if (historyList.isEmpty()) {
      promise.resolve(null)
      return
    }

    // 2️⃣ 单次遍历统计最大值、最小值及对应时间
    var maxGlucose = 0
    var minGlucose = Int.MAX_VALUE
    var maxTime: String? = null
    var minTime: String? = null

    historyList.forEach { item ->
      val g = item.glucose ?: 0
      // The strict comparison keeps the earliest time among equal maxima.
      if (g > maxGlucose) {
        maxGlucose = g
        maxTime = item.appTime
      }
      // Zero readings are skipped, and the first, earliest occurrence of the minimum is kept. If
      // every reading is 0, minTime stays null and its formatted time is empty.
      if (g in 1 until minGlucose) { // 排除 0 占位
        minGlucose = g
        minTime = item.appTime
      }
    }

    // 格式化为 HH:mm
    val maxTimeFormatted = maxTime?.let { if (it.length >= 16) it.substring(11, 16) else "" } ?: ""
    val minTimeFormatted = minTime?.let { if (it.length >= 16) it.substring(11, 16) else "" } ?: ""

    Log.e("GlucoseDb", "Max glucose: $maxGlucose mg/dL at $maxTimeFormatted")
    Log.e("GlucoseDb", "Min glucose: $minGlucose mg/dL at $minTimeFormatted")


    // 3️⃣ 加载 native library 并调用 CGMManager.getGlucoseTrends
    try {
      // A load failure is only logged. If the library is truly absent, the native call later
      // throws UnsatisfiedLinkError, which is caught at the end.
      System.loadLibrary("cgat-lib")
    } catch (e: UnsatisfiedLinkError) {
      Log.w("GlucoseDb", "loadLibrary cgat-lib failed or already loaded: ${e.message}")
    }

    // 4️⃣ 调用 CGMManager.getGlucoseTrends 计算 mbg/lpt/mpt/hpt/lbgi
    val lowMgDl = (lowGlucose * 18f).toFloat()
    val highMgDl = (highGlucose * 18f).toFloat()

    Log.e("GlucoseDb", "calling CGMManager.getGlucoseTrends with historyList.size=${historyList.size}")

    val cgmManager = CGMManager.instance()
    val data = cgmManager.getGlucoseTrends(historyList, lowMgDl, highMgDl)

    Log.e("GlucoseDb", "getGlucoseTrends result: data=${data}, mbg=${data?.mbg}")

    Log.e("GlucoseDb", "========== getGlucoseTrendsBySnAndDate END ==========")

    // 如果返回的数据为空或无效，返回 null
    if (data == null || !(data.mbg > 0.0)) {
      promise.resolve(null)
      return
    }

    // 5️⃣ 构造返回结果
    val map = Arguments.createMap()
    map.putInt("wearMinutes", minutes)
    map.putDouble("mbg", data.mbg)

    // 部分指标无效（<= 0）时不返回
    if (data.hba1c > 0.0) {
      map.putDouble("ehba1c", data.hba1c)
    }
    map.putDouble("lpt", data.lpt)
    map.putDouble("mpt", data.mpt)
    map.putDouble("hpt", data.hpt)
    map.putDouble("lbgi", data.lbgi)
    if (data.gmiPercentage > 0.0) {
      map.putDouble("gmiPercentage", data.gmiPercentage)
    }
    if (data.gmiMmolPerMol > 0.0) {
      map.putDouble("gmiMmolPerMol", data.gmiMmolPerMol)
    }

    map.putInt("maxGlucose", maxGlucose)
    map.putString("maxGlucoseTime", maxTimeFormatted)
    map.putInt("minGlucose", minGlucose)
    map.putString("minGlucoseTime", minTimeFormatted)
    // 6️⃣ 返回历史血糖数据
    val historyArray = Arguments.createArray()
    historyList.forEach { item ->
      val itemMap = Arguments.createMap()
      itemMap.putInt("glucose", item.glucose ?: 0)
      // A millisecond timestamp such as 1.7e12 stays below 2^53, so the double holds it exactly.
      itemMap.putDouble("timestamp", (item.timestamp ?: 0L).toDouble())
      itemMap.putString("appTime", item.appTime ?: "")
      historyArray.pushMap(itemMap)
    }

    map.putArray("glucoseData", historyArray)

    promise.resolve(map)
  } catch (e: UnsatisfiedLinkError) {
    Log.e("GlucoseDb", "Native library not loaded for getGlucoseTrendsBySnAndDate", e)
    promise.reject("NATIVE_LIB_ERROR", "cgat native library not available: ${e.message}", e)
  } catch (e: Exception) {
    promise.reject("DB_QUERY_ERROR", e.message, e)
  }
}
