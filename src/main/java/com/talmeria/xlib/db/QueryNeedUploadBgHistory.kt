/*
 * Reads up to 100 blood-glucose rows from the BgEntity table whose uploadState is 1, lowest idx
 * first, and maps each row onto a BloodGlucoseEntity. The cursor is walked once from the first row
 * to the last, and every column is looked up by name. The cursor is closed whatever happens. An
 * error is logged, and the rows built before it are still returned.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.BloodGlucoseEntity
import com.talmeria.xlib.util.LogUtil

fun HistoryDAO.queryNeedUploadBgHistory(): List<BloodGlucoseEntity> {
    var list = ArrayList<BloodGlucoseEntity>()
    var cursor: Cursor? = null
    try {
        // If the database is null, the query is skipped, the cursor stays null and an empty list
        // is returned.
        val database = DBManager.writableDatabase
        // The selection binds "1" to uploadState, orders by idx ascending and caps the result at
        // 100 rows, so with 250 matching rows one call returns the 100 with the lowest idx.
        cursor = database?.query(
            "BgEntity",
            null,
            "uploadState=?",
            arrayOf("1"),
            null,
            null,
            "idx",
            "100"
        )
        cursor?.run {
            if (count > 0) {
                moveToFirst()
                for (i in 0 until count) {
                    val entity = BloodGlucoseEntity().apply {
                        idx =
                            this@run.getLong(this@run.getColumnIndexOrThrow("idx"))
                        sensorId =
                            this@run.getString(this@run.getColumnIndexOrThrow("sensorId"))
                        uploadState =
                            this@run.getInt(this@run.getColumnIndexOrThrow("uploadState"))
                        deviceSn =
                            this@run.getString(this@run.getColumnIndexOrThrow("deviceSn"))
                        timestamp =
                            this@run.getLong(this@run.getColumnIndexOrThrow("timestamp"))
                        appTime =
                            this@run.getString(this@run.getColumnIndexOrThrow("appTime"))
                        // The appTimeZone property is filled from the column named timeZone, not
                        // from one named appTimeZone.
                        appTimeZone =
                            this@run.getString(this@run.getColumnIndexOrThrow("timeZone"))
                        dstOffset =
                            this@run.getString(this@run.getColumnIndexOrThrow("dstOffset"))

                        testTag = this@run.getInt(this@run.getColumnIndexOrThrow("testTag"))
                        other = this@run.getString(this@run.getColumnIndexOrThrow("other"))
                        data = this@run.getString(this@run.getColumnIndexOrThrow("data"))
                        bloodGlucoseMg =
                            this@run.getInt(this@run.getColumnIndexOrThrow("bloodGlucoseMg"))
                        bloodGlucoseId =
                            this@run.getString(this@run.getColumnIndexOrThrow("bloodGlucoseId"))
                    }
                    list.add(entity)
                    moveToNext()
                }
            }
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryNeedUploadBgHistory err -> " + e.message)
    } finally {
        cursor?.close()
    }
    return list
}
