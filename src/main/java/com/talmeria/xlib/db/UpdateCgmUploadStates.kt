/*
 * Applies an upload response to CGM history rows. For each JSON object, it sets briefUploadState
 * and rawUploadState to 2 and stores the returned cgmRecordId and autoIncrementColumn on the row
 * with the matching frontRecordId. The list only supplies the expected count, which must equal the
 * array length, and all updates share one transaction.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.os.SystemClock

import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.util.LogUtil

import org.json.JSONArray
import org.json.JSONObject

fun HistoryDAO.updateCgmUploadStates(list: List<CGMHistoryEntity>, jsonArray: JSONArray): Boolean {


    // For example, two entities and three JSON objects means nothing is written and the method
    // returns false.
    if (list.size == jsonArray.length()) {
        val start = SystemClock.elapsedRealtime()
        val db = DBManager.writableDatabase
        if (db != null) {
            db.beginTransaction()
            try {
                for (i in 0 until jsonArray.length()) {
                    // An element that is not a JSONObject throws ClassCastException, which rolls
                    // back the whole batch.
                    val obj = jsonArray.get(i) as JSONObject
                    val cgmRecordId = obj.optString("cgmRecordId")
                    val frontRecordId = obj.optString("frontRecordId")
                    val autoIncrementColumn = obj.optLong("autoIncrementColumn")
                    val values = ContentValues()
                    values.put("briefUploadState", 2)
                    values.put("rawUploadState", 2)

                    values.put("cgmRecordId", cgmRecordId)
                    values.put("autoIncrementColumn", autoIncrementColumn)

                    // Rows are chosen by the JSON's frontRecordId alone, so the list's order and
                    // contents do not affect which rows change.
                    db.update(
                        "CGMHistoryEntity",
                        values,
                        "frontRecordId=?",
                        arrayOf(
                            frontRecordId
                        )
                    )
                }
                db.setTransactionSuccessful()
                LogUtil.d("更新数据 ${list.size}条 耗时${SystemClock.elapsedRealtime() - start}")
                return true
            } catch (e: Exception) {

            } finally {
                db.endTransaction()
            }
        }
    }
    // Reached on a count mismatch, a missing database or a rolled-back batch.
    return false
}
