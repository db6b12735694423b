/*
 * Collects up to 1000 CGM history rows in idx order, as CGMHistoryEntity objects, where
 * briefUploadState, rawUploadState and uploadState all equal 1. Each row is mapped column by
 * column, and the three raw readings are decrypted through AesUtil and parsed to Float. Any
 * exception ends the read without being logged, and the rows mapped before it are returned. The
 * cursor is closed in finally.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil

fun HistoryDAO.queryNeedUploadCgmHistory(): List<CGMHistoryEntity> {
    var list = ArrayList<CGMHistoryEntity>()
    var cursor: Cursor? = null
    try {
        val db = DBManager.writableDatabase
        // All three state columns must match, so a row with uploadState 1 but briefUploadState 0
        // is left out. The limit here is 1000, against 100 for the blood-glucose and calibration
        // queries.
        cursor = db?.query(
            "CGMHistoryEntity",
            null,
            "briefUploadState=? AND rawUploadState=? AND uploadState=?",
            arrayOf("1", "1", "1"),
            null,
            null,
            "idx",
            "1000"
        )
        cursor?.run {
            if (count > 0) {
                moveToFirst()
                for (i in 0 until count) {
                    val entity = CGMHistoryEntity().apply {
                        idx = this@run.getLong(this@run.getColumnIndexOrThrow("idx"))
                        sensorId = this@run.getString(this@run.getColumnIndexOrThrow("sensorId"))
                        quality = this@run.getInt(this@run.getColumnIndexOrThrow("quality"))
                        eventWarning =
                            this@run.getInt(this@run.getColumnIndexOrThrow("eventWarning"))
                        uploadState = this@run.getInt(this@run.getColumnIndexOrThrow("uploadState"))
                        briefUploadState =
                            this@run.getInt(this@run.getColumnIndexOrThrow("briefUploadState"))
                        rawUploadState =
                            this@run.getInt(this@run.getColumnIndexOrThrow("rawUploadState"))
                        deviceSn = this@run.getString(this@run.getColumnIndexOrThrow("deviceSn"))
                        // The timestamp property is read from deviceTimeStamp and appTimeZone from
                        // timeZone, because the property names differ from the column names.
                        timestamp =
                            this@run.getLong(this@run.getColumnIndexOrThrow("deviceTimeStamp"))
                        appTime = this@run.getString(this@run.getColumnIndexOrThrow("appTime"))
                        appCreateTime =
                            this@run.getString(this@run.getColumnIndexOrThrow("appCreateTime"))
                        appTimeZone = this@run.getString(this@run.getColumnIndexOrThrow("timeZone"))
                        dstOffset = this@run.getString(this@run.getColumnIndexOrThrow("dstOffset"))
                        glucose = this@run.getInt(this@run.getColumnIndexOrThrow("glucose"))
                        // smooth is the only column read as a Float straight from the cursor; the
                        // raw readings below go through decryption first.
                        smooth = this@run.getFloat(this@run.getColumnIndexOrThrow("smooth"))
                        smoothState = this@run.getInt(this@run.getColumnIndexOrThrow("smoothState"))
                        rawIsValid = this@run.getInt(this@run.getColumnIndexOrThrow("rawIsValid"))
                        glucoseIsValid =
                            this@run.getInt(this@run.getColumnIndexOrThrow("glucoseIsValid"))
                        status = this@run.getInt(this@run.getColumnIndexOrThrow("status"))
                        timeOffset =
                            this@run.getInt(this@run.getColumnIndexOrThrow("timeOffset"))
                        // raw values are stored encrypted; the literal "null" marks a missing value
                        rawOne = AesUtil.decrypt(
                            this@run.getString(
                                this@run.getColumnIndexOrThrow(
                                    "rawOne"
                                )
                            )
                        ).let { if (it == "null") null else it!!.toFloat() }
                        // As with rawOne, a decrypted "null" gives a null property. A null from
                        // decrypt fails at the !!, and non-numeric text fails in toFloat, and
                        // either one ends the whole read.
                        rawTwo = AesUtil.decrypt(
                            this@run.getString(
                                this@run.getColumnIndexOrThrow(
                                    "rawTwo"
                                )
                            )
                        ).let { if (it == "null") null else it!!.toFloat() }
                        // rawVc follows the same rule, so decrypted text "12.5" becomes 12.5f and
                        // "null" becomes null.
                        rawVc = AesUtil.decrypt(
                            this@run.getString(
                                this@run.getColumnIndexOrThrow(
                                    "rawVc"
                                )
                            )
                        ).let { if (it == "null") null else it!!.toFloat() }
                        frontRecordId =
                            this@run.getString(this@run.getColumnIndexOrThrow("frontRecordId"))
                        deviceStatus =
                            this@run.getInt(this@run.getColumnIndexOrThrow("deviceStatus"))
                        other = this@run.getString(this@run.getColumnIndexOrThrow("other"))
                        data = this@run.getString(this@run.getColumnIndexOrThrow("data"))
                    }
                    list.add(entity)
                    moveToNext()
                }
            }
        }
    } catch (e: Exception) {
    } finally {
        cursor?.close()
    }
    // The list is empty when the database is null, when nothing matches or when the first row
    // fails. Otherwise it holds every row mapped before any failure.
    return list
}
