/*
 * Returns only the timeOffset values of one sensor's status-2 rows, in ascending order, without
 * building full entities. A query or read failure is logged, and the values gathered so far are
 * returned.
 */
package com.talmeria.xlib.db

import android.database.Cursor

import com.talmeria.xlib.util.LogUtil

// 查询 status 为 2 且时间偏移大于 startIndex 的记录的时间偏移
suspend fun HistoryDAO.queryErrorTimeOffsetById(sensorId: String, startIndex: Int): MutableList<Int> {
    var cursor: Cursor? = null
    val list: MutableList<Int> = ArrayList()
    try {
        val db = DBManager.writableDatabase
        // All three conditions are bound as strings, and the comparison is strict, so startIndex
        // 10 starts the result at timeOffset 11.
        cursor = db?.query(
            "CGMHistoryEntity",
            null,
            "sensorId=? and status =? and timeOffset>? ",
            arrayOf(sensorId, "2", "$startIndex"),
            null,
            null,
            "timeOffset",
            null
        )
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            val count = cursor.getCount()
            var i = 0
            while (i < count) {
                val timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                list.add(timeOffset) // 将时间偏移添加到列表中
                cursor.moveToNext()
                ++i
            }
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryErrorTimeOffsetById err -> " + e.message)
    } finally {
        cursor?.close()
    }
    return list
}
