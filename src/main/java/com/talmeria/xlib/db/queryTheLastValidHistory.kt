/*
 * Does the same lookup and column mapping as queryTheLastBrief, but only among rows whose
 * eventWarning is not "-1". It returns the entry with the largest timeOffset for the sensor that
 * passes this filter, or null when none does or no database is available. Work runs on the IO
 * dispatcher, the raw readings are decrypted and parsed to floats, and errors are logged rather
 * than thrown.
 */
package com.talmeria.xlib.db

import android.database.Cursor

import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HistoryDAO.queryTheLastValidHistory(sensorId: String): CGMHistoryEntity? = withContext(Dispatchers.IO) {
    var cgmHistoryEntity: CGMHistoryEntity? = null
    var cursor: Cursor? = null
    try {
        val db = DBManager.writableDatabase
        // The filter uses SQL inequality, so rows whose eventWarning is NULL also drop out,
        // because a comparison with NULL is never true. Example: offsets 30 (eventWarning -1) and
        // 20 (eventWarning 0) yield the row at 20.
        cursor = db?.query("CGMHistoryEntity", null, "sensorId=? AND eventWarning!=?", arrayOf(sensorId,"-1"), null, null, "timeOffset desc", "1")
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
            val rawOne = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
            // A decrypted value of the text "null" maps to a null field. Other text must parse as
            // a float, or the catch takes over and the entity is returned partly filled.
            cgmHistoryEntity.rawOne = if (rawOne == "null") null else rawOne.toFloat()
            val rawTwo = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
            cgmHistoryEntity.rawTwo = if (rawTwo == "null") null else rawTwo.toFloat()
            val rawVc = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
            cgmHistoryEntity.rawVc = if (rawVc == "null") null else rawVc.toFloat()
            cgmHistoryEntity.frontRecordId =
                cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
            cgmHistoryEntity.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
            cgmHistoryEntity.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
        }
        // Closes the cursor on the normal path. The finally block below closes it again and also
        // covers the case where an exception skipped this line.
        cursor?.close()
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryTheLastValidHistory err -> " + e.message)
    } finally {
        if (cursor != null) {
            cursor!!.close()
        }
    }
    cgmHistoryEntity
}
