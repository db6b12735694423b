/*
 * Loads up to 100 calibration rows from CalibrateEntity whose uploadState is 1, ordered by idx,
 * into CalibrateEntity objects. The cf and offset columns hold text that AesUtil.decrypt turns
 * back into numbers before parsing as Float, while the other columns are copied directly. Any
 * exception, from a missing column or from a value that fails to decrypt or parse, is logged and
 * ends the loop. The rows already added stay in the returned list, and the cursor is closed in
 * every case.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil

fun HistoryDAO.queryNeedUploadCalHistory(): List<CalibrateEntity> {
    LogUtil.eAiDEX("queryNeedUploadCalHistory -> start")
    val list = ArrayList<CalibrateEntity>()
    var cursor: Cursor? = null
    try {
        val db = DBManager.writableDatabase
        cursor = db?.query(
            "CalibrateEntity",
            null,
            "uploadState=?",
            arrayOf("1"),
            null,
            null,
            "idx",
            "100"
        )
        cursor?.run {
            if (count > 0) {
                moveToFirst()
                for (i in 0 until count) {
                    val entity = CalibrateEntity().apply {
                        // Property names do not always match the columns: index reads calIndex,
                        // valid reads isValid and timestamp reads deviceTimeStamp.
                        index =
                            this@run.getInt(this@run.getColumnIndexOrThrow("calIndex"))
                        // A null result from decrypt throws at the !!, and text that is not a
                        // number throws in toFloat. Either one stops reading here, so one bad row
                        // hides every row after it in this batch.
                        cf = AesUtil.decrypt(
                            this@run.getString(this@run.getColumnIndexOrThrow("cf"))
                        )!!.toFloat()
                        offset = AesUtil.decrypt(
                            this@run.getString(this@run.getColumnIndexOrThrow("offset"))
                        )!!.toFloat()
                        idx =
                            this@run.getLong(this@run.getColumnIndexOrThrow("idx"))
                        referenceGlucose =
                            this@run.getInt(this@run.getColumnIndexOrThrow("referenceGlucose"))
                        valid =
                            this@run.getInt(this@run.getColumnIndexOrThrow("isValid"))
                        sensorId =
                            this@run.getString(this@run.getColumnIndexOrThrow("sensorId"))
                        uploadState =
                            this@run.getInt(this@run.getColumnIndexOrThrow("uploadState"))
                        deviceSn =
                            this@run.getString(this@run.getColumnIndexOrThrow("deviceSn"))
                        timestamp =
                            this@run.getLong(this@run.getColumnIndexOrThrow("deviceTimeStamp"))
                        appTime =
                            this@run.getString(this@run.getColumnIndexOrThrow("appTime"))
                        appTimeZone =
                            this@run.getString(this@run.getColumnIndexOrThrow("timeZone"))
                        dstOffset =
                            this@run.getString(this@run.getColumnIndexOrThrow("dstOffset"))
                        timeOffset =
                            this@run.getInt(this@run.getColumnIndexOrThrow("timeOffset"))
                        other = this@run.getString(this@run.getColumnIndexOrThrow("other"))
                        data = this@run.getString(this@run.getColumnIndexOrThrow("data"))
                    }
                    list.add(entity)
                    moveToNext()
                }
            }
        }
    } catch (e: Exception) {
        LogUtil.eAiDEX("queryNeedUploadCalHistory err -> " + e.message)
    } finally {
        // Closing in finally releases the cursor even when a row fails partway through being
        // mapped.
        cursor?.close()
    }
    return list
}
