/*
 * Marks each listed blood glucose record as uploaded by setting uploadState to 2 on the BgEntity
 * row with the same sensorId and bloodGlucoseId, all in one transaction. It returns false when
 * there is no database or any update throws; no success mark is then set, so endTransaction rolls
 * every change back.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.os.SystemClock

import com.talmeria.xlib.entity.BloodGlucoseEntity
import com.talmeria.xlib.util.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HistoryDAO.updateBgUploadStates(
    list: List<BloodGlucoseEntity>
): Boolean = withContext(Dispatchers.IO) {
    val start = SystemClock.elapsedRealtime()
    val db = DBManager.writableDatabase
    if (db == null) return@withContext false
    db!!.beginTransaction()
    try {
        // An empty list, or records that match no row, still commit and return true.
        for (data in list) {
            val values = ContentValues()
            values.put("uploadState", 2)
            val whereClause = "sensorId=? and bloodGlucoseId=?"
            val whereArgs = arrayOf(data.sensorId, data.bloodGlucoseId)
            db!!.update("BgEntity", values, whereClause, whereArgs)
        }
        db!!.setTransactionSuccessful()
        LogUtil.d("更新数据 " + list.size + "条Bg " + "耗时" + (SystemClock.elapsedRealtime() - start))
    } catch (e: Exception) {
        return@withContext false
    } finally {
        db!!.endTransaction()
    }
    true
}
