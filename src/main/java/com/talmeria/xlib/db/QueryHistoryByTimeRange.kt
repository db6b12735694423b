/*
 * Loads CGM history records for a time window, optionally limited to one device serial, and splits
 * them into two lists on a CGMDataEntity. Rows are read through a cursor into CGMHistoryEntity
 * objects. Each row goes to bufferList when its timeOffset is past the current transmitter's
 * briefIndex minus the smoothing refresh length, and to historyList otherwise. Any exception is
 * logged and swallowed, and the cursor is closed on every path.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.CGMDataEntity
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.util.LogUtil
import java.util.Date

/**
 * Both bounds are inclusive and are compared against deviceTimeStamp as epoch milliseconds taken
 * from Date.time. A fresh entity is returned even on failure, because its two lists are assigned
 * only after the cursor has been read in full.
 */
internal fun HistoryDAO.queryHistoryByTimeRange(deviceSn: String?, beginDate: Date, endDate: Date): CGMDataEntity {
    LogUtil.dAiDEX("queryHistoryByTimeRange $deviceSn range:$beginDate(${beginDate.time}) ~ $endDate(${endDate.time})")
    var cursor: Cursor? = null
    val entity = CGMDataEntity()
    try {
        val db = DBManager.writableDatabase
        LogUtil.dAiDEX("queryHistoryByTimeRange db ${db?.version}")
        // With a serial, rows are filtered by deviceSn and sorted by timeOffset ascending. With a
        // null or empty serial, every device's rows in the window are returned, and the raw query
        // has no ORDER BY, so rows come in whatever order SQLite yields them.
        cursor = if (!deviceSn.isNullOrEmpty()) {
            db?.query(CGMHistoryEntity::class.java.simpleName,null, "deviceTimeStamp >= ? and deviceTimeStamp <= ? and deviceSn = ? ", arrayOf(beginDate.time.toString(),endDate.time.toString(), deviceSn), null, null, "timeOffset",null)
        } else {
            db?.rawQuery("SELECT * FROM ${CGMHistoryEntity::class.java.simpleName} WHERE " +
                "deviceTimeStamp >= ${beginDate.time} " +
                "and deviceTimeStamp  <= ${endDate.time}",null)
        }
        val smoothSize = SmoothGlucose.refreshLength()
        // Records with a timeOffset above this threshold still fall inside the smoothing refresh
        // window. For example, briefIndex 100 and refresh length 10 give 90, so offset 91 goes to
        // bufferList and offset 90 goes to historyList. With no default transmitter, briefIndex
        // counts as 0, so with a positive refresh length any offset of 0 or more is buffered.
        val biggerIndex = (TransmitterManager.instance().default?.entity?.briefIndex ?: 0) - smoothSize
        val bufferList = mutableListOf<CGMHistoryEntity>()
        val historyList = mutableListOf<CGMHistoryEntity>()
        cursor?.run {
            if (count > 0) {
                LogUtil.dAiDEX("queryHistoryByTimeRange count > 0")
                moveToFirst()
                for (i in 0 until count) {
                    val item = CGMHistoryEntity()
                    item.idx = getLong(getColumnIndexOrThrow("idx"))
                    item.sensorId = getString(getColumnIndexOrThrow("sensorId"))
                    item.eventWarning = getInt(getColumnIndexOrThrow("eventWarning"))
                    item.deviceSn = getString(getColumnIndexOrThrow("deviceSn"))
                    item.timestamp = getLong(getColumnIndexOrThrow("deviceTimeStamp"))
                    item.appTime = getString(getColumnIndexOrThrow("appTime"))
                    item.appTimeZone = getString(getColumnIndexOrThrow("timeZone"))
                    item.dstOffset = getString(getColumnIndexOrThrow("dstOffset"))
                    item.glucose = getInt(getColumnIndexOrThrow("glucose"))
                    item.smooth = getFloat(getColumnIndexOrThrow("smooth"))
                    item.rawIsValid = getInt(getColumnIndexOrThrow("rawIsValid"))
                    item.glucoseIsValid = getInt(getColumnIndexOrThrow("glucoseIsValid"))
                    item.status = getInt(getColumnIndexOrThrow("status"))
                    item.timeOffset = getInt(getColumnIndexOrThrow("timeOffset"))
                    item.deviceStatus = getInt(getColumnIndexOrThrow("deviceStatus"))
                    item.frontRecordId = getString(getColumnIndexOrThrow("frontRecordId"))
                    // Records within the last refresh window go to bufferList, older ones to historyList
                    if (item.timeOffset > biggerIndex) {
                        bufferList.add(item)
                    } else {
                        historyList.add(item)
                    }
                    moveToNext()
                }
            } else {
                LogUtil.dAiDEX("queryHistoryByTimeRange count = 0")
            }
        }
        // The first and last timeOffset mark the range bounds only in the deviceSn branch, where
        // the rows are sorted.
        if (historyList.isNotEmpty()) {
            LogUtil.dAiDEX("HistoryList :${historyList.first().timeOffset} - ${historyList.last().timeOffset} (${historyList.size})")
        } else {
            LogUtil.dAiDEX("historyList.isEmpty")
        }
        if (bufferList.isNotEmpty()) {
            LogUtil.dAiDEX("BufferList :${bufferList.first().timeOffset} - ${bufferList.last().timeOffset} (${bufferList.size})")
        } else {
            LogUtil.dAiDEX("BufferList.isEmpty")
        }
        entity.historyList = historyList
        entity.bufferList = bufferList
    } catch (e: Exception) {
        LogUtil.dAiDEX("queryHistoryByTimeRange err:${e.message},${e.cause?.message}")
    } finally {
        cursor?.close()
    }
    return entity
}
