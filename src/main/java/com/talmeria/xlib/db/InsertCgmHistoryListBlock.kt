/*
 * Appends new CGM history records for one sensor after passing their glucose values through the
 * default transmitter's retroGlucose smoother. The smoother's output is split into two parts. The
 * leading part rewrites the smooth values of already stored records through update-only entities.
 * The trailing part is written into the incoming entities themselves, which are changed in place.
 * Inserts and then updates run in one transaction, and any failed write throws, so the whole batch
 * rolls back and false is returned.
 */
package com.talmeria.xlib.db

import android.database.sqlite.SQLiteDatabase
import com.talmeria.retro.SmoothGlucose
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.util.LogUtil
import java.util.ArrayList
import java.util.Arrays

suspend fun HistoryDAO.insertCgmHistoryListBlock(list: List<CGMHistoryEntity>, trends: Float): Boolean {
    var sqLiteDataBase: SQLiteDatabase? = null
    var isSuccess: Boolean
    try {
        LogUtil.dAiDEX("insertCgmHistoryList start")
        // An empty list makes first() throw, which the catch turns into false without touching the
        // database.
        val sensorId = list.first().sensorId
        val transmitterModel = TransmitterManager.instance().default
        // The lifetime is scaled by 1440 so it can be compared with record timeOffset values
        // below. It is null when there is no default transmitter or no lifetime.
        val sensorLifeTime = transmitterModel?.entity?.sensorLifeTime?.times(1440)
        val refreshLength = SmoothGlucose.refreshLength()
        // This is the offset just before the first new record, and the update range below ends
        // here.
        val timeOffset = list.first().timeOffset - 1
        LogUtil.d("原来数据sensorId :$sensorId --- $refreshLength")
        LogUtil.d("原来BG数据长度 :$timeOffset ,timeOffset : $timeOffset")
        LogUtil.d("新增多少条数据 : ${list.size} , $list")
        val data = FloatArray(list.size) {
            // Records with a non-zero status or no glucose value enter the smoother as NaN.
            if (list[it].status == 0 && list[it].glucose != null) list[it].glucose!!.toFloat() else Float.NaN
        }
        LogUtil.d("原数据：${Arrays.toString(data)}")
        val append = transmitterModel?.let {
            it.retroGlucose?.append(data, trends)
        }
        LogUtil.d("更新数据长度 :${append?.size} ,需要更新数据 : ${append?.let { Arrays.toString(it) }}")
        // The smoothed result covers the new records plus a tail of already stored ones;
        // the stored tail is collected for update, the new records get their smoothed values
        val endIndex = list.size + timeOffset
        val updatedList = ArrayList<CGMHistoryEntity>()
        // A null or too-short result skips smoothing, so the records are inserted with whatever
        // smooth values they already carry.
        if (append != null && append.size >= list.size) {
            LogUtil.d("更新数据段 ${endIndex - append.size + 1} ... $timeOffset")
            // When append.size equals list.size, the range is timeOffset+1..timeOffset, which is
            // empty, so nothing is updated.
            for (index in endIndex - append.size + 1..timeOffset) {
                val entity = CGMHistoryEntity()
                entity.timeOffset = index
                entity.sensorId = sensorId
                val value = append[index - (endIndex - append.size + 1)]
                // A NaN value leaves smooth at the entity's default rather than storing NaN.
                if (!value.isNaN()) {
                    entity.smooth = value
                }
                // State is 2 once the last record reaches sensorLifeTime. Otherwise it is 1 only
                // within the final refreshLength offsets up to endIndex.
                if (sensorLifeTime != null && list.last().timeOffset >= sensorLifeTime) {
                    entity.smoothState = 2
                } else if (endIndex - refreshLength < entity.timeOffset) {
                    entity.smoothState = 1
                } else {
                    entity.smoothState = 2
                }
                updatedList.add(entity)
                if (index == timeOffset) break
            }
            LogUtil.d("更新数据信息：${updatedList.size}条 $updatedList")
            LogUtil.d("插入数据段:${append.size - list.size}  --- ${append.size - list.size + list.size - 1}")
            for (index in 0 until list.size) {
                val smooth = append[append.size - list.size + index]
                val entity = list[index]
                if (!smooth.isNaN()) {
                    entity.smooth = smooth
                }
                if (sensorLifeTime != null && list.last().timeOffset >= sensorLifeTime) {
                    entity.smoothState = 2
                } else if (endIndex - refreshLength < entity.timeOffset) {
                    entity.smoothState = 1
                } else {
                    entity.smoothState = 2
                }
            }
            LogUtil.d("插入数据信息：${list.size} ," + list)
        }
        sqLiteDataBase = DBManager.writableDatabase
        if (sqLiteDataBase != null) {
            sqLiteDataBase.beginTransaction()
            LogUtil.d("插入数据信息: $list")
            list.forEach {
                // Throwing here skips setTransactionSuccessful, so the earlier inserts are rolled
                // back too.
                if (!HistoryDAO.insertCgmHistory(sqLiteDataBase, it)) throw Exception("insertCgmHistory fail")
            }
            if (updatedList.isNotEmpty()) {
                updatedList.forEach {
                    if (!HistoryDAO.updateCgmHistory(sqLiteDataBase, it)) throw Exception("updateCgmHistory fail")
                }
            }
            sqLiteDataBase.setTransactionSuccessful()
            isSuccess = true
        } else {
            isSuccess = false
        }
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.dAiDEX("insertCgmHistoryList err -> ${e.message}, ${e.cause}")
        isSuccess = false
    } finally {
        LogUtil.d("历史数据执行完毕")
        if (sqLiteDataBase != null) {
            sqLiteDataBase.endTransaction()
        }
    }
    return isSuccess
}
