/*
 * Collects a batch of CGM history rows selected by their three upload-state columns and decrypts
 * the raw sensor values along the way. The query returns at most 1000 rows in idx order, and each
 * row is copied from the cursor into a CGMHistoryEntity. An exception anywhere is logged and the
 * list built so far is returned, so a failure midway yields a partial batch rather than an empty
 * one.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

internal fun HistoryDAO.queryNeedUpdateCgmHistory() : MutableList<CGMHistoryEntity>{
    val list = mutableListOf<CGMHistoryEntity>()
    var cursor: Cursor? = null
    try {
        val db = DBManager.writableDatabase
        // Matches rows whose briefUploadState and rawUploadState are 2 and whose uploadState is 1.
        // Because the order is idx ascending with limit 1000, the lowest idx values come first and
        // any rows past the first 1000 are not returned by this call.
        cursor = db?.query(CGMHistoryEntity::class.java.simpleName,null,
            "briefUploadState=? AND rawUploadState=? AND uploadState=?",
            arrayOf("2","2","1"),null,null,"idx","1000")
        cursor?.run {
            // return@run exits only the run block, so the function still closes the cursor and
            // returns the empty list.
            if (count <= 0){
                return@run
            }
            moveToFirst()
            for (i in 0 until count) {
                val item = CGMHistoryEntity()
                item.idx = getLong(getColumnIndexOrThrow("idx"))
                item.sensorId = getString(getColumnIndexOrThrow("sensorId"))
                item.quality = getInt(getColumnIndexOrThrow("quality"))
                item.eventWarning = getInt(getColumnIndexOrThrow("eventWarning"))
                item.uploadState = getInt(getColumnIndexOrThrow("uploadState"))
                item.briefUploadState = getInt(getColumnIndexOrThrow("briefUploadState"))
                item.rawUploadState = getInt(getColumnIndexOrThrow("rawUploadState"))
                item.deviceSn = getString(getColumnIndexOrThrow("deviceSn"))
                item.timestamp = getLong(getColumnIndexOrThrow("deviceTimeStamp"))
                item.appTime = getString(getColumnIndexOrThrow("appTime"))
                item.appTimeZone = getString(getColumnIndexOrThrow("timeZone"))
                item.dstOffset = getString(getColumnIndexOrThrow("dstOffset"))
                item.glucose = getInt(getColumnIndexOrThrow("glucose"))

                // Get the column index of a column named "smooth"
                val smoothIdx = getColumnIndexOrThrow("smooth")
                // Check if the value in this column is null
                if (!isNull(smoothIdx)) {
                    // If the value is not 'null', read the value as a float
                    item.smooth = getFloat(smoothIdx)
                }
                item.smoothState = getInt(getColumnIndexOrThrow("smoothState"))
                item.rawIsValid = getInt(getColumnIndexOrThrow("rawIsValid"))
                item.glucoseIsValid = getInt(getColumnIndexOrThrow("glucoseIsValid"))
                item.status = getInt(getColumnIndexOrThrow("status"))
                item.timeOffset = getInt(getColumnIndexOrThrow("timeOffset"))
                // Each raw value is stored encrypted as text. After decryption, the literal string
                // "null" maps to a null field and anything else is parsed with toFloat.
                // Non-numeric text makes toFloat throw NumberFormatException, which ends the loop
                // through the catch below and keeps only the earlier rows.
                item.rawOne = AesUtil.decrypt(getString(getColumnIndexOrThrow("rawOne"))).run {
                    if(this == "null"){
                        null
                    } else {
                        toFloat()
                    }
                }
                item.rawTwo = AesUtil.decrypt(getString(getColumnIndexOrThrow("rawTwo"))).run {
                    if(this == "null"){
                        null
                    } else {
                        toFloat()
                    }
                }
                item.rawVc = AesUtil.decrypt(getString(getColumnIndexOrThrow("rawVc"))).run {
                    if(this == "null"){
                        null
                    } else {
                        toFloat()
                    }
                }

                item.frontRecordId = getString(getColumnIndexOrThrow("frontRecordId"))
                item.cgmRecordId = getString(getColumnIndexOrThrow("cgmRecordId"))
                item.autoIncrementColumn = getLong(getColumnIndexOrThrow("autoIncrementColumn"))
                item.other = getString(getColumnIndexOrThrow("other"))
                item.data = getString(getColumnIndexOrThrow("data"))
                // The item is added only after every column has been read, so a row that fails
                // partway never appears in the returned list.
                list.add(item)
                moveToNext()
            }
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryNeedUpdateCgmHistory err -> ${e.message}")
    } finally {
        cursor?.close()
    }

    return list
}
