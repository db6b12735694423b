/*
 * Stores calibration records as a single SQLite transaction, passing each one to
 * HistoryDAO.insertCalHistory on the shared writable database. An empty list commits nothing and
 * returns true, and a missing database returns false. Any exception is logged and returns false,
 * and endTransaction, without the success mark, rolls back the partial batch.
 */
package com.talmeria.xlib.db

import android.database.sqlite.SQLiteDatabase
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.util.LogUtil

suspend fun HistoryDAO.insertCalHistoryListBlock(list: List<CalibrateEntity>): Boolean {
    var isSuccess: Boolean
    var sqLiteDataBase: SQLiteDatabase? = null
    try {
        sqLiteDataBase = DBManager.writableDatabase
        if (sqLiteDataBase != null) {
            sqLiteDataBase.beginTransaction()
            list.forEach {
                HistoryDAO.insertCalHistory(sqLiteDataBase, it)
            }
            sqLiteDataBase.setTransactionSuccessful()
            isSuccess = true
        } else {
            isSuccess = false
        }
    } catch (e: Exception) {
        LogUtil.dAiDEX("insertCalHistoryList err -> ${e.message}, ${e.cause}")
        e.printStackTrace()
        isSuccess = false
    } finally {
        if (sqLiteDataBase != null) {
            sqLiteDataBase.endTransaction()
        }
    }
    return isSuccess
}
