package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.util.LogUtil
import java.util.ArrayList
import java.util.Date

/**
 * Returns calibrations whose deviceTimeStamp is within [beginDate, endDate], with both ends
 * inclusive and in epoch milliseconds. A null or empty deviceSn matches every device.
 */
suspend fun HistoryDAO.queryCalHistoryByTimeRangeBlock(deviceSn: String?, beginDate: Date, endDate: Date): List<CalibrateEntity> {

    val nioHistoryEntityList: MutableList<CalibrateEntity> = ArrayList()
    var sql = ""
    var cursor: Cursor? = null

    try {
        val sqLiteDataBase = DBManager.writableDatabase

        if (deviceSn == null || deviceSn.isEmpty()) {
            sql = "SELECT * FROM CalibrateEntity WHERE deviceTimeStamp >= "+beginDate.time+" and  deviceTimeStamp  <= "+endDate.time
            cursor = sqLiteDataBase?.rawQuery(sql, null)
        } else {
            sql = "SELECT * FROM CalibrateEntity WHERE deviceTimeStamp >= "+beginDate.time+" and  deviceTimeStamp  <= "+endDate.time + " and deviceSn= ?"
            // deviceSn is bound as an argument, while the two numeric timestamps are concatenated
            // into the SQL.
            cursor = sqLiteDataBase?.rawQuery(sql, arrayOf(deviceSn))
        }

        // With no database or no matching rows, the result is an empty list.
        if (cursor != null && cursor.count > 0) {

            cursor.moveToFirst()

            val count = cursor.count
            for (i in 0 until count) {
                val nioHistoryEntity =  CalibrateEntity()

                nioHistoryEntity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                nioHistoryEntity.calibrationId = cursor.getString(cursor.getColumnIndexOrThrow("calibrationId"))
                nioHistoryEntity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                nioHistoryEntity.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                nioHistoryEntity.referenceGlucose = cursor.getInt(cursor.getColumnIndexOrThrow("referenceGlucose"))
                // The stored columns isValid, calIndex and timeZone fill valid, index and
                // appTimeZone.
                nioHistoryEntity.valid = cursor.getInt(cursor.getColumnIndexOrThrow("isValid"))
                nioHistoryEntity.index = cursor.getInt(cursor.getColumnIndexOrThrow("calIndex"))
                nioHistoryEntity.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))

                nioHistoryEntity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                nioHistoryEntity.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                nioHistoryEntity.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                nioHistoryEntity.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                nioHistoryEntity.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
                nioHistoryEntity.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                nioHistoryEntityList.add(nioHistoryEntity)
                cursor.moveToNext()
            }
        }
    } catch (e: Exception) {
        // Errors are only logged. Rows read before a failure, such as a missing column, are still
        // returned.
        LogUtil.eAiDEX(e.message.toString())
    } finally {
        cursor?.close()
    }
    return nioHistoryEntityList
}
