/*
 * Fetches the most recent calibration stored for a sensor and maps it into a CalibrateEntity,
 * where most recent means the row with the highest timeOffset.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.util.LogUtil

internal fun HistoryDAO.queryLastCal(sensorId: String): CalibrateEntity? {
    var cursor: Cursor? = null
    var item: CalibrateEntity? = null
    try {
        val db = DBManager.writableDatabase
        // Descending timeOffset with limit 1 returns at most one row, and ties between equal
        // offsets are settled by SQLite's own order.
        cursor = db?.query(CalibrateEntity::class.java.simpleName,null, "sensorId=?", arrayOf(sensorId), null, null, "timeOffset desc", "1")
        // A null database, an empty result and any thrown exception all leave item null, so
        // callers get null both when no calibration exists and when the read fails.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            item = CalibrateEntity()
            item.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
            item.calibrationId = cursor.getString(cursor.getColumnIndexOrThrow("calibrationId"))
            item.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
            item.referenceGlucose = cursor.getInt(cursor.getColumnIndexOrThrow("referenceGlucose"))
            item.cf = cursor.getFloat(cursor.getColumnIndexOrThrow("cf"))
            item.offset = cursor.getFloat(cursor.getColumnIndexOrThrow("offset"))
            // Column names differ from field names here: isValid fills valid, calIndex fills
            // index, and later timeZone fills appTimeZone.
            item.valid = cursor.getInt(cursor.getColumnIndexOrThrow("isValid"))
            item.index = cursor.getInt(cursor.getColumnIndexOrThrow("calIndex"))
            item.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
            item.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
            item.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
            item.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
            item.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
            item.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
            item.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryLastCal err -> ${e.message}")
    } finally {
        cursor?.close()
    }
    return item
}
