/*
 * Stores raw sensor readings on CGM history rows, all inside one transaction. For each raw entity
 * it encrypts i1, i2 and vc with HistoryDAO.aesEncrypt, stores them with the validity flag and
 * sets rawUploadState to 1. Each row is matched by the default transmitter's sensorId and the
 * entity's timeOffset.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.util.LogUtil
import com.microtechmd.blecomm.parser.AidexXRawHistoryEntity

fun HistoryDAO.updateCgmRawHistoryList(list: List<AidexXRawHistoryEntity>): Boolean {

    LogUtil.eAiDEX("updateCgmRawHistoryList ${list.size}")
    var result = false
    // Declared outside try so finally can end any transaction that was begun.
    var db: SQLiteDatabase? = null
    try {
        db = DBManager.writableDatabase
        if (db != null) {
            LogUtil.eAiDEX("updateCgmRawHistoryList db not null")
            db.beginTransaction()
            val transmitter = TransmitterManager.instance().default
            // With no default transmitter, no row is updated, yet the transaction still commits
            // and the method returns true.
            if (transmitter != null) {
                LogUtil.eAiDEX("updateCgmRawHistoryList default not null")
                val sensorId = transmitter.entity.sensorId
                list.forEach { data ->
                    val value = ContentValues()
                    value.put("rawUploadState", 1)
                    value.put("rawIsValid", data.isValid)
                    // The encrypted value is the text form of each number: for example, i1 = 123
                    // is encrypted as "123".
                    value.put("rawOne", HistoryDAO.aesEncrypt(data.i1.toString()))
                    value.put("rawTwo", HistoryDAO.aesEncrypt(data.i2.toString()))
                    value.put("rawVc", HistoryDAO.aesEncrypt(data.vc.toString()))

                    db.update(
                        "CGMHistoryEntity",
                        value,
                        "sensorId=? and timeOffset=?",
                        arrayOf(
                            sensorId, data.timeOffset.toString()
                        )
                    )
                }
            }
            db.setTransactionSuccessful()
            result = true
        }
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.eAiDEX("updateCgmRawHistoryList err : ${e.cause}, ${e.message}")
        // The transaction was never marked successful, so endTransaction in finally rolls back
        // every update made before the failure.
        result = false
    } finally {
        db?.endTransaction()
    }

    return result
}
