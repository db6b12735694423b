/*
 * Reads calibration rows from the CalibrateEntity table whose deviceTimeStamp lies between two
 * dates, for every device or for one serial number, and turns each row into a
 * CalibrationDataEntity. Identity and time columns are copied onto entity fields. The calibration
 * values are packed into a JSON object, encrypted with AesUtil and stored in the entity's data
 * field. Any exception is logged and ends the scan, and the rows gathered so far are still
 * returned.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talmeria.xlib.entity.CalibrationDataEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

import java.util.Date

import org.json.JSONObject

suspend fun HistoryDAO.queryCalibrationData(
    deviceSn: String?,
    beginDate: Date,
    endDate: Date
): MutableList<CalibrationDataEntity> {
    LogUtil.dAiDEX("queryCalibrationData deviceSn:$deviceSn, beginDate:$beginDate, endDate:$endDate")
    // The list is created before the try so it is returned even when the database is missing or a
    // read fails, either empty or holding the rows read before the failure.
    val calibrations: MutableList<CalibrationDataEntity> = ArrayList<CalibrationDataEntity>()
    var cursor: Cursor? = null
    try {
        val db: SQLiteDatabase? = DBManager.writableDatabase
        // A null or empty serial number means no device filter, and the raw query then has no
        // ORDER BY, while the filtered query sorts by calIndex. Both bounds are inclusive, so
        // beginDate.time 1000 and endDate.time 2000 match stamps 1000 through 2000.
        if (deviceSn == null || deviceSn.length == 0) {
            if (db != null) {
                cursor = db.rawQuery(
                    "SELECT * FROM " + "CalibrateEntity" + " WHERE " +
                            "deviceTimeStamp" + " >= " + beginDate.time + " and " +
                            "deviceTimeStamp" + "  <= " + endDate.time, null
                )
            }
        } else {
            if (db != null) {
                cursor = db.query(
                    "CalibrateEntity", null,
                    "deviceTimeStamp" + " >= ? and " +
                            "deviceTimeStamp" + " <= ? and " +
                            "deviceSn" + " = ? ", arrayOf(
                        beginDate.time.toString(),
                        endDate.time.toString(),
                        deviceSn
                    ), null, null, "calIndex", null
                )
            }
        }
        // When DBManager gives no database, neither query runs, the cursor stays null and the
        // empty list is returned after the log below.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst()
                val count = cursor.getCount()
                var index = 0
                while (index < count) {
                    val entity = CalibrationDataEntity()
                    entity.uploadState = cursor.getInt(cursor.getColumnIndexOrThrow("uploadState"))
                    entity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                    entity.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                    entity.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                    entity.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                    entity.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                    entity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                    // Fields with no entity property travel in this JSON, and appTime, timeZone
                    // and dstOffset are stored both here and on the entity.
                    val otherJson = JSONObject()
                    otherJson.put("index", cursor.getInt(cursor.getColumnIndexOrThrow("calIndex")))
                    otherJson.put("timeOffset", cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset")))
                    otherJson.put("cf", cursor.getFloat(cursor.getColumnIndexOrThrow("cf")))
                    otherJson.put("offset", cursor.getFloat(cursor.getColumnIndexOrThrow("offset")))
                    otherJson.put("referenceGlucose", cursor.getInt(cursor.getColumnIndexOrThrow("referenceGlucose")))
                    otherJson.put("isValid", cursor.getInt(cursor.getColumnIndexOrThrow("isValid")))
                    otherJson.put("appTime", cursor.getString(cursor.getColumnIndexOrThrow("appTime")))
                    otherJson.put("appTimeZone", cursor.getString(cursor.getColumnIndexOrThrow("timeZone")))
                    otherJson.put("dstOffset", cursor.getInt(cursor.getColumnIndexOrThrow("dstOffset")))
                    // The JSON text is encrypted as bytes, so data holds AesUtil's output rather
                    // than readable JSON.
                    entity.data = AesUtil.encrypt(otherJson.toString().toByteArray())
                    calibrations.add(entity)
                    cursor.moveToNext()
                    index++
                }
                LogUtil.dAiDEX("queryCalibrationData count = " + calibrations.size)
            } else {
                LogUtil.dAiDEX("queryCalibrationData count = 0")
            }
        } else {
            LogUtil.dAiDEX("queryCalibrationData cursor is null")
        }
    } catch (throwable: Exception) {
        LogUtil.dAiDEX("queryCalibrationData Exception ${throwable.printStackTrace()}")
    } finally {
        // Runs on success and failure alike, so the cursor is closed before the list is returned.
        cursor?.close()
    }
    return calibrations
}
