/*
 * Reads and writes glucose sensor history, calibrations and blood glucose readings in SQLite
 * tables. The suspend query methods switch to the IO dispatcher and open
 * `DBManager.writableDatabase` themselves, giving null or an empty array when it is null. The
 * insert and update methods instead write to a database handed in by the caller. Raw sensor
 * values, `cf` and `offset` are stored as text encrypted by `AesUtil`; a null value is written as
 * the encrypted string "null", and the reader turns that back into null.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talmeria.xlib.entity.BloodGlucoseEntity
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.EncryptUtils
import com.talmeria.xlib.util.LogUtil
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HistoryDAO {
    /**
     * Returns the record with the lowest `timeOffset` among this sensor's rows whose `rawIsValid`
     * column is NULL. It returns null when there is no such row or no database; any exception is
     * logged and swallowed.
     */
    suspend fun queryFirstHistoryWithoutRaw(sensorId: String): CGMHistoryEntity? = withContext(Dispatchers.IO) {
        var result: CGMHistoryEntity? = null
        var cursor: Cursor? = null
        var history: CGMHistoryEntity
        try {
            // Arguments after the selection are groupBy, having, orderBy and limit, so
            // "timeOffset" with limit "1" picks the earliest offset only.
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
                    rawIsValid =
                        cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                    glucoseIsValid =
                        cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                    status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                    timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                    // Undoes the encryption done by `insertCgmHistory`. The decrypted text "null"
                    // marks a value that was stored as null. Any other non-numeric text makes
                    // `toFloat` throw, which lands in the catch below.
                    var rawText = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
                    rawOne = if (rawText != "null") rawText.toFloat() else null
                    rawText = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
                    rawTwo = if (rawText != "null") rawText.toFloat() else null
                    rawText = AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
                    rawVc = if (rawText != "null") rawText.toFloat() else null
                    frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
                    other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
                    data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                }
            }
        } catch (e: Exception) {
            LogUtil.eAiDEX("queryFirstHistoryWithoutRaw err -> ${e.message}")
        } finally {
            // Runs on both the success and the failure path, so the cursor is closed even when a
            // column lookup throws.
            cursor?.close()
        }
        result
    }

    /**
     * Every glucose value for the device and sensor pair, in ascending offset order. There is no
     * try block here, so query errors reach the caller. A null database gives an empty array.
     */
    suspend fun queryHistoryBySn(deviceSn: String, sensorId: String): FloatArray = withContext(Dispatchers.IO) {
        val list = mutableListOf<Float>()
        val cursor = DBManager.writableDatabase?.rawQuery(
            "SELECT glucose FROM CGMHistoryEntity WHERE deviceSn = ? and sensorId = ? order by timeOffset",
            arrayOf(deviceSn, sensorId)
        )
        cursor?.use {
            while (it.moveToNext()) {
                // Index 0 is `glucose`, the only column selected.
                list.add(it.getFloat(0))
            }
        }
        list.toFloatArray()
    }

    /**
     * Returns up to `length` of the newest glucose values in ascending offset order, with NaN
     * where the row's status is non-zero. Errors are logged and give an empty array.
     */
    suspend fun queryHistoryBySnDesc(
        deviceSn: String,
        sensorId: String,
        length: Int
    ): FloatArray = withContext(Dispatchers.IO) {
        val list = mutableListOf<Float>()
        try {
            // The LIMIT is bound as a string argument, so `length` passes through `"$length"`. The
            // DESC order makes the limit keep the newest rows rather than the oldest.
            val cursor = DBManager.writableDatabase?.rawQuery(
                "SELECT glucose,status FROM CGMHistoryEntity WHERE deviceSn = ? and sensorId = ? order by timeOffset DESC LIMIT ?",
                    arrayOf(deviceSn, sensorId, "$length")
            )
            // `use` accepts the nullable cursor and closes it when it is non-null. The null check
            // inside covers the case where the database is absent.
            cursor.use {
                if (it != null && (it.count > 0)) {
                    it.moveToFirst()
                    val max = it.count
                    for (i in 0 until max) {
                        val glucose =
                            it.getFloat(it.getColumnIndexOrThrow("glucose"))
                        val status: Int =
                            it.getInt(it.getColumnIndexOrThrow("status"))
                        // Only status 0 keeps the reading; any other status leaves a NaN
                        // placeholder so positions still line up with offsets.
                        if (status == 0) {
                            list.add(glucose)
                        } else {
                            list.add(Float.NaN)
                        }
                        it.moveToNext()
                    }
                }
            }
            // Rows arrive newest first. For offsets 10, 9 and 8 with glucose 100, 110 and 120 and
            // statuses 0, 1 and 0, the list is [100, NaN, 120]. Reversing gives [120, NaN, 100],
            // oldest first.
            list.reversed().toFloatArray()
        } catch (e: Exception) {
            LogUtil.eAiDEX("queryHistoryBySnDesc err -> ${e.message}")
            FloatArray(0)
        }
    }

    /**
     * Encrypts the text's UTF-8 bytes. The null raw values reach this as the string "null" through
     * `toString()`.
     */
    fun aesEncrypt(text: String): String = AesUtil.encrypt(text.toByteArray())

    /**
     * Stores one record; the raw values go in encrypted, a missing one as "null". A record without
     * a frontRecordId gets the one its sensor and offset give, so a repeat replaces the stored row.
     */
    fun insertCgmHistory(db: SQLiteDatabase, entity: CGMHistoryEntity): Boolean {
        if (entity.frontRecordId == null) entity.frontRecordId = entity.updateRecordUUID()
        val values = ContentValues().apply {
            put("briefUploadState", entity.briefUploadState)
            put("rawUploadState", entity.rawUploadState)
            put("uploadState", entity.uploadState)
            put("eventWarning", entity.eventWarning)
            put("cgmRecordId", entity.cgmRecordId)
            put("deviceSn", entity.deviceSn)
            put("quality", entity.quality)
            put("sensorId", entity.sensorId)
            put("appTime", entity.appTime)
            put("deviceTimeStamp", entity.timestamp)
            put("appCreateTime", entity.appCreateTime)
            put("timeZone", entity.appTimeZone)
            put("dstOffset", entity.dstOffset)
            put("glucose", entity.glucose)
            put("smooth", entity.smooth)
            put("smoothState", entity.smoothState)
            put("deviceStatus", entity.deviceStatus)
            put("glucoseIsValid", entity.glucoseIsValid)
            put("rawIsValid", entity.rawIsValid)
            put("timeOffset", entity.timeOffset)
            put("status", entity.status)
            put("rawOne", aesEncrypt(entity.rawOne.toString()))
            put("rawTwo", aesEncrypt(entity.rawTwo.toString()))
            put("rawVc", aesEncrypt(entity.rawVc.toString()))
            put("frontRecordId", entity.frontRecordId)
            put("data", entity.data)
            put("other", entity.other)
        }
        // `SQLiteDatabase.insert` reports a failed insert as -1 instead of throwing, so false
        // means the row was not written.
        return db.insert("CGMHistoryEntity", null, values) != -1L
    }

    /**
     * Writes the smoothing result (smooth when set, smoothState) onto the stored record of the same
     * sensor and offset; other columns stay.
     */
    fun updateCgmHistory(db: SQLiteDatabase, entity: CGMHistoryEntity): Boolean {
        val values = ContentValues().apply {
            entity.smooth?.let { put("smooth", it) }
            put("smoothState", entity.smoothState)
        }
        // Matches by sensor and offset only. `update` returns the number of rows changed, so the
        // result is true even when no row matched.
        return db.update(
            "CGMHistoryEntity", values, "sensorId=? and timeOffset=?",
            arrayOf(entity.sensorId, entity.timeOffset.toString())
        ) >= 0
    }

    /**
     * cf and offset go in encrypted; a calibration without an id gets its sensor and index's.
     */
    fun insertCalHistory(db: SQLiteDatabase, entity: CalibrateEntity) {
        val values = ContentValues().apply {
            // The fallback id is the MD5 of the sensor id followed directly by the index. For
            // example, sensor "S1" with index 3 hashes "S13".
            put("calibrationId", entity.calibrationId ?: EncryptUtils.md5("${entity.sensorId}${entity.index}"))
            put("deviceSn", entity.deviceSn)
            put("sensorId", entity.sensorId)
            put("referenceGlucose", entity.referenceGlucose)
            put("cf", aesEncrypt(entity.cf.toString()))
            put("offset", aesEncrypt(entity.offset.toString()))
            put("isValid", entity.valid)
            put("calIndex", entity.index)
            put("timeOffset", entity.timeOffset)
            put("appTime", entity.appTime)
            put("timeZone", entity.appTimeZone)
            put("dstOffset", entity.dstOffset)
            put("uploadState", entity.uploadState)
            put("deviceTimeStamp", entity.timestamp)
            put("data", entity.data)
            put("other", entity.other)
        }
        // `insertOrThrow` raises `SQLException` on failure, for example a constraint violation, so
        // the caller has to handle it.
        db.insertOrThrow("CalibrateEntity", null, values)
    }

    /**
     * A reading without an id gets its sensor and time's.
     */
    fun insertBgHistory(db: SQLiteDatabase, entity: BloodGlucoseEntity) {
        val values = ContentValues().apply {
            // The fallback id hashes the sensor id followed by the timestamp, in the same way as
            // the calibration id above.
            put("bloodGlucoseId", entity.bloodGlucoseId ?: EncryptUtils.md5("${entity.sensorId}${entity.timestamp}"))
            put("deviceSn", entity.deviceSn)
            put("sensorId", entity.sensorId)
            put("testTag", entity.testTag)
            put("bloodGlucoseMg", entity.bloodGlucoseMg)
            put("appTime", entity.appTime)
            put("timeZone", entity.appTimeZone)
            put("dstOffset", entity.dstOffset)
            put("uploadState", entity.uploadState)
            // This table names the column `timestamp`, while the CGM and calibration tables store
            // the same entity field as `deviceTimeStamp`.
            put("timestamp", entity.timestamp)
            put("data", entity.data)
            put("other", entity.other)
        }
        // Writes to `BgEntity`, not a table named after the entity class. As with calibrations,
        // failures throw.
        db.insertOrThrow("BgEntity", null, values)
    }

    /**
     * Times of the device's first and last stored record, or nulls when it has none.
     */
    fun queryHistoryTimeRange(deviceSn: String): Pair<Date?, Date?> {
        // This method is not suspend, so the query runs on the calling thread. A null database
        // skips straight to the pair of nulls.
        DBManager.writableDatabase?.rawQuery(
            "SELECT MIN(deviceTimeStamp), MAX(deviceTimeStamp) FROM CGMHistoryEntity WHERE deviceSn = ?",
            arrayOf(deviceSn)
        )?.use {
            // An aggregate query always yields one row, with NULL when the device has no records.
            // That is why `moveToFirst` alone cannot detect the empty case, and the null check on
            // the MIN column is needed.
            if (it.moveToFirst() && !it.isNull(0)) return Pair(Date(it.getLong(0)), Date(it.getLong(1)))
        }
        return Pair(null, null)
    }
}
