package com.talmeria.xlib.db

import android.database.Cursor

import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HistoryDAO {
    /**
     * Loads the earliest row (lowest timeOffset) of this sensor whose rawIsValid is NULL. Returns
     * null when there is no such row or no database.
     */
    suspend fun queryFirstHistoryWithoutRaw(sensorId: String): CGMHistoryEntity? = withContext(Dispatchers.IO) {
        var result: CGMHistoryEntity? = null
        var cursor: Cursor? = null
        var history: CGMHistoryEntity
        try {
            cursor = DBManager.writableDatabase?.query(
                "CGMHistoryEntity", null,
                "sensorId=? and rawIsValid is NULL", arrayOf(sensorId),
                null, null, "timeOffset", "1"
            )
            if (null != cursor && cursor.count > 0) {
                cursor.moveToFirst()
                history = CGMHistoryEntity()
                // A partially filled entity is still returned if reading fails midway
                result = history
                history.apply {
                    idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                    quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
                    briefUploadState =
                        cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
                    rawUploadState = cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
                    deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                    appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                    appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                    dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                    glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
                    // The selection only admits rows where this column is NULL.
                    rawIsValid =
                        cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                    glucoseIsValid =
                        cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                    status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                    timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                    var ones = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
                    // Decrypted text "null" marks a missing value. Any other non-numeric text
                    // throws, so reading stops and the fields after it stay unset.
                    rawOne = if (ones != "null") ones.toFloat() else null
                    ones = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
                    rawTwo = if (ones != "null") ones.toFloat() else null
                    ones = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
                    rawVc = if (ones != "null") ones.toFloat() else null
                    frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
                    other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
                    data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                }
            }
        } catch (e: Exception) {
            LogUtil.eAiDEX("queryFirstHistoryWithoutRaw err -> ${e.message}")
        } finally {
            cursor?.close()
        }
        result
    }

    /**
     * Returns every glucose value for the device and sensor, oldest first. Unlike the descending
     * query, errors here reach the caller.
     */
    suspend fun queryHistoryBySn(deviceSn: String, sensorId: String): FloatArray = withContext(Dispatchers.IO) {
        val list = mutableListOf<Float>()
        val cursor = DBManager.writableDatabase?.rawQuery(
            "SELECT glucose FROM CGMHistoryEntity WHERE deviceSn = ? and sensorId = ? order by timeOffset",
            arrayOf(deviceSn, sensorId)
        )
        cursor?.use {
            while (it.moveToNext()) {
                list.add(it.getFloat(0))
            }
        }
        list.toFloatArray()
    }

    /**
     * Reads the newest `length` rows, then reverses them so the result is oldest first. For
     * example, timeOffsets 12, 11, 10 are returned as the values for 10, 11, 12.
     */
    suspend fun queryHistoryBySnDesc(
        deviceSn: String,
        sensorId: String,
        length: Int
    ): FloatArray = withContext(Dispatchers.IO) {
        val list = mutableListOf<Float>()
        try {
            val cursor = DBManager.writableDatabase?.rawQuery(
                "SELECT glucose,status FROM CGMHistoryEntity WHERE deviceSn = ? and sensorId = ? order by timeOffset DESC LIMIT ?",
                    arrayOf(deviceSn, sensorId, "$length")
            )
            cursor.use {
                if (it != null && (it.count > 0)) {
                    it.moveToFirst()
                    val max = it.count
                    for (i in 0 until max) {
                        val historyBias =
                            it.getFloat(it.getColumnIndexOrThrow("glucose"))
                        val status: Int =
                            it.getInt(it.getColumnIndexOrThrow("status"))
                        // A non-zero status becomes NaN rather than being dropped, so each slot
                        // still matches one row.
                        if (status == 0) {
                            list.add(historyBias)
                        } else {
                            list.add(Float.NaN)
                        }
                        it.moveToNext()
                    }
                }
            }
            list.reversed().toFloatArray()
        } catch (e: Exception) {
            LogUtil.eAiDEX("queryHistoryBySnDesc err -> ${e.message}")
            // Any failure yields an empty array instead of a partial one.
            FloatArray(0)
        }
    }

}
