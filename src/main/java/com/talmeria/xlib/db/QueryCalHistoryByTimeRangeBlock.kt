/*
 * Loads calibration rows whose deviceTimeStamp falls between beginDate and endDate, with both ends
 * included, and can limit them to one deviceSn. Each row is mapped into a CalibrateEntity. Any
 * exception is logged and the rows read so far are returned, so an error yields a partial or empty
 * list rather than a throw.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.util.LogUtil
import java.util.ArrayList
import java.util.Date

suspend fun HistoryDAO.queryCalHistoryByTimeRangeBlock(deviceSn: String?, beginDate: Date, endDate: Date): List<CalibrateEntity> {

    val calibrations: MutableList<CalibrateEntity> = ArrayList()
    var sql = ""
    var cursor: Cursor? = null

    try {
        val sqLiteDataBase = DBManager.writableDatabase

        // A null or empty serial drops the device filter and returns rows for every device.
        if (deviceSn == null || deviceSn.isEmpty()) {
            // The bounds are Date.time milliseconds spliced into the SQL. The serial, when
            // present, is bound through the ? placeholder.
            sql = "SELECT * FROM CalibrateEntity WHERE deviceTimeStamp >= "+beginDate.time+" and  deviceTimeStamp  <= "+endDate.time
            // A null database leaves the cursor null, which gives an empty list.
            cursor = sqLiteDataBase?.rawQuery(sql, null)
        } else {
            sql = "SELECT * FROM CalibrateEntity WHERE deviceTimeStamp >= "+beginDate.time+" and  deviceTimeStamp  <= "+endDate.time + " and deviceSn= ?"
            cursor = sqLiteDataBase?.rawQuery(sql, arrayOf(deviceSn))
        }

        if (cursor != null && cursor.count > 0) {

            cursor.moveToFirst()

            val count = cursor.count
            for (i in 0 until count) {
                val calibration =  CalibrateEntity()

                // getColumnIndexOrThrow throws on a missing column, which aborts the loop and
                // returns the entities added before it.
                calibration.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                calibration.calibrationId = cursor.getString(cursor.getColumnIndexOrThrow("calibrationId"))
                calibration.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                calibration.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                calibration.referenceGlucose = cursor.getInt(cursor.getColumnIndexOrThrow("referenceGlucose"))
                // Several fields are read from differently named columns: isValid, calIndex,
                // deviceTimeStamp and timeZone.
                calibration.valid = cursor.getInt(cursor.getColumnIndexOrThrow("isValid"))
                calibration.index = cursor.getInt(cursor.getColumnIndexOrThrow("calIndex"))
                calibration.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))

                calibration.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                calibration.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                calibration.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                calibration.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                calibration.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
                calibration.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                calibrations.add(calibration)
                cursor.moveToNext()
            }
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX(e.message.toString())
    } finally {
        // The cursor is closed on every path, including after an exception partway through the
        // loop.
        cursor?.close()
    }
    return calibrations
}
