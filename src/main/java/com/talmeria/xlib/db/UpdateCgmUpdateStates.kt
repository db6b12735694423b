/*
 * Marks CGM history records as uploaded by setting uploadState to 2 on each row whose
 * frontRecordId matches a list item. The updates run in one transaction, which commits only if no
 * update throws.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.os.SystemClock

import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.util.LogUtil

fun HistoryDAO.updateCgmUpdateStates(list: List<CGMHistoryEntity>): Boolean {

    val start = SystemClock.elapsedRealtime()
    val db = DBManager.writableDatabase
    if (db != null) {
        db.beginTransaction()
        try {
            list.forEach { data ->
                val values = ContentValues()
                values.put("uploadState", 2)
                db.update(
                    "CGMHistoryEntity",
                    values,
                    "frontRecordId=?",
                    arrayOf(
                        data.frontRecordId
                    )
                )
            }
            db.setTransactionSuccessful()
            LogUtil.d("更新数据 ${list.size}条 耗时${SystemClock.elapsedRealtime() - start}")
            // The finally block still runs and commits here. An empty list changes nothing and
            // still returns true.
            return true
        } catch (e: Exception) {

        } finally {
            db.endTransaction()
        }
    }
    // Reached when there is no writable database or an exception rolled the batch back.
    return false
}
