/*
 * Loads the newest CGMHistoryEntity row for one sensor on the IO dispatcher and copies its columns
 * into a new CGMHistoryEntity. The row is chosen by sorting on timeOffset, largest first, and
 * keeping only one. The three raw readings are run through AesUtil.decrypt and parsed as floats.
 * The cursor is closed in the finally block whether or not mapping succeeds, and the result is
 * null when no database is available or no row matches the sensor.
 */
package com.talmeria.xlib.db

import android.database.Cursor

import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HistoryDAO.queryTheLastBrief(
    sensorId: String
): CGMHistoryEntity? = withContext(Dispatchers.IO) {
    var cgmHistoryEntity: CGMHistoryEntity? = null
    var cursor: Cursor? = null
    try {
        val db = DBManager.writableDatabase
        // Only the row with the highest timeOffset for this sensor is returned; for stored offsets
        // 10, 25 and 40, the row with 40 is read. A null database leaves cursor null, so the
        // function returns null.
        cursor = db?.query("CGMHistoryEntity", null, "sensorId=?", arrayOf(sensorId), null, null, "timeOffset desc", "1")
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            cgmHistoryEntity = CGMHistoryEntity()
            cgmHistoryEntity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
            cgmHistoryEntity.quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
            cgmHistoryEntity.briefUploadState =
                cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
            cgmHistoryEntity.rawUploadState =
                cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
            cgmHistoryEntity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
            // Column and field names differ here and below: deviceTimeStamp fills timestamp, and
            // timeZone fills appTimeZone.
            cgmHistoryEntity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
            cgmHistoryEntity.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
            cgmHistoryEntity.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
            cgmHistoryEntity.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
            cgmHistoryEntity.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
            cgmHistoryEntity.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
            cgmHistoryEntity.glucoseIsValid = cursor.getInt(
                cursor.getColumnIndexOrThrow(
                    "glucoseIsValid"
                )
            )
            cgmHistoryEntity.status = cursor.getInt(
                cursor.getColumnIndexOrThrow(
                    "status"
                )
            )
            cgmHistoryEntity.timeOffset = cursor.getInt(
                cursor.getColumnIndexOrThrow(
                    "timeOffset"
                )
            )
            var rawOne = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
            // Decrypted text equal to the literal "null" becomes a null field. Any other text goes
            // through toFloat, so a non-numeric value throws and is handled by the catch below.
            cgmHistoryEntity.rawOne = if (rawOne == "null") null else rawOne.toFloat()
            var rawTwo = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
            cgmHistoryEntity.rawTwo = if (rawTwo == "null") null else rawTwo.toFloat()
            var rawVc = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
            cgmHistoryEntity.rawVc = if (rawVc == "null") null else rawVc.toFloat()
            cgmHistoryEntity.frontRecordId =
                cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
            cgmHistoryEntity.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
            cgmHistoryEntity.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
        }
    } catch (e: Exception) {
        // Errors are only logged, and whatever was assigned is still returned. A failure after the
        // entity is created yields a partly filled entity, while a failure before that yields
        // null.
        LogUtil.eAiDEX("queryTheLastBrief err -> " + e.message)
    } finally {
        cursor?.close()
    }
    cgmHistoryEntity
}
