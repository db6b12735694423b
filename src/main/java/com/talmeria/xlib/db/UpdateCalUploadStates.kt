/*
 * Marks calibration records as uploaded by setting uploadState to 2 on each CalibrateEntity row
 * whose sensorId and calIndex match a list item. All updates run in one transaction.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.os.SystemClock

import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.util.LogUtil

fun HistoryDAO.updateCalUploadStates(list: List<CalibrateEntity>): Boolean {

    val start = SystemClock.elapsedRealtime()
    val db = DBManager.writableDatabase
    if (db != null) {
        // If any update throws, the transaction is never marked successful, so endTransaction
        // rolls back every earlier update in the batch.
        db.beginTransaction()
        try {
            list.forEach { data ->
                val values = ContentValues()
                values.put("uploadState", 2)
                db.update(
                    "CalibrateEntity",
                    values,
                    "sensorId=? and calIndex=?",
                    arrayOf(
                        data.sensorId, data.index.toString()
                    )
                )
            }
            db.setTransactionSuccessful()
            LogUtil.d("更新数据 ${list.size}条Cal 耗时${SystemClock.elapsedRealtime() - start}")
            // The finally block still runs and commits here. An empty list changes nothing and
            // still returns true.
            return true
        } catch (e: Exception) {

        } finally {
            db.endTransaction()
        }
    }
    // Reached when there is no writable database or the batch was rolled back.
    return false
}
