/*
 * Stores one paired transmitter in the SQLite table "TransmitterEntity" and rebuilds SensorEntity
 * objects from its newest row. Every method moves to the IO dispatcher and takes its database from
 * DBManager.writableDatabase, so callers may invoke them from any coroutine. insertTransmitter
 * deletes all rows before inserting, which keeps the table to one pairing that
 * getPairedTransmitter and queryNeedUpload read back. The device key is written as Base64 text and
 * decoded on read. Upload progress moves through the uploadState column: queryNeedUpload looks for
 * state 1 and updateSensorUploadStates sets 2. Database errors are logged and turned into a null
 * or false result instead of being thrown.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil
import org.apache.commons.codec.binary.Base64
import com.talmeria.xlib.util.formatWithZone
import com.talmeria.xlib.util.toDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Stateless singleton; all shared state lives in the database behind DBManager.
 */
object TransmitterDAO {

    /**
     * Selects the raw-key branch of getPairedTransmitter; only this value is compared, so any
     * other type argument takes the encrypted pairing-key branch.
     */
    const val TYPE_INNER = 0

    const val TYPE_OUT = 1

    /**
     * Reads the row with the highest idx whatever its uploadState, so it returns the latest
     * pairing. It returns null when the table is empty, the database is missing or the query
     * throws. TYPE_INNER fills the decoded deviceKey and deviceModel; any other type fills
     * sensorPairingKey instead.
     */
    suspend fun getPairedTransmitter(type: Int): SensorEntity? {
        return withContext(Dispatchers.IO) {
            var cursor: Cursor? = null
            var transmitter: SensorEntity? = null
            try {
                cursor = DBManager.writableDatabase?.query(
                    "TransmitterEntity",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "idx desc",
                    "1"
                )
                // A null cursor, from a missing database, skips mapping and leaves the result
                // null.
                cursor?.also { cr ->
                    if (cr.count > 0) {
                        cr.moveToFirst()
                        transmitter = SensorEntity()
                        transmitter?.apply {
                            idx = cr.getLong(cr.getColumnIndexOrThrow("idx"))
                            briefIndex =
                                cr.getInt(cr.getColumnIndexOrThrow("briefIndex"))
                            rawIndex = cr.getInt(cr.getColumnIndexOrThrow("rawIndex"))
                            calIndex = cr.getInt(cr.getColumnIndexOrThrow("calIndex"))
                            val deviceKey =
                                cr.getString(cr.getColumnIndexOrThrow("deviceKey"))
                            deviceName =
                                cr.getString(cr.getColumnIndexOrThrow("deviceName"))
                            deviceSn =
                                cr.getString(cr.getColumnIndexOrThrow("deviceSn"))
                            deviceMac =
                                cr.getString(cr.getColumnIndexOrThrow("deviceMac"))
                            // In both branches this holds the stored Base64 text as is, not the
                            // decoded bytes.
                            sensorRtosKey = deviceKey
                            when (type) {
                                TYPE_INNER -> {
                                    // The local deviceKey (the Base64 string) shadows the
                                    // property, so `this.` is needed to assign the decoded bytes.
                                    this.deviceKey = Base64.decodeBase64(deviceKey)
                                    deviceModel =
                                        cr.getInt(cr.getColumnIndexOrThrow("deviceModel"))
                                }
                                else -> {
                                    // Device info as JSON, encrypted into the pairing key
                                    val deviceInfo = hashMapOf<String, String?>().apply {
                                        put("name", deviceName)
                                        put("sn", deviceSn)
                                        // The pairing JSON carries the Base64 text of the key, not
                                        // raw bytes.
                                        put("key", deviceKey)
                                        put("mac", deviceMac)
                                    }.let {
                                        JSONObject().run {
                                            // org.json removes a key when its value is null, so
                                            // null name, sn, key or mac fields are left out of the
                                            // JSON. HashMap iteration order is not fixed, so field
                                            // order in the output may vary.
                                            it.forEach { (key, value) -> put(key, value) }
                                            this.toString().toByteArray()
                                        }
                                    }
                                    // The encrypted JSON bytes become the pairing key; deviceKey
                                    // and deviceModel stay unset on this path.
                                    sensorPairingKey = AesUtil.encrypt(deviceInfo)
                                }
                            }
                            // Timezone is read first because parsing the start time below depends
                            // on it.
                            timezone =
                                cr.getString(cr.getColumnIndexOrThrow("timezone"))
                            // Any exception while reading or parsing the start time leaves it null
                            // instead of abandoning the whole row.
                            try {
                                val sensorStartTime =
                                    cr.getString(cr.getColumnIndexOrThrow("sensorStartTime"))
                                this.sensorStartTime = sensorStartTime.toDate(timezone)
                            } catch (e: Exception) {
                                this.sensorStartTime = null
                            }
                            smoothVersion =
                                cr.getString(cr.getColumnIndexOrThrow("smoothVersion"))
                            sensorId = cr.getString(cr.getColumnIndexOrThrow("sensorId"))
                            sensorLifeTime =
                                cr.getInt(cr.getColumnIndexOrThrow("sensorLifeTime"))
                            version = cr.getString(cr.getColumnIndexOrThrow("version"))
                            // Only a stored 1 means true. A row written with needReplaceInfo =
                            // (true, 30) reads back as Pair(true, 30).
                            needReplaceInfo = Pair(
                                cr.getInt(cr.getColumnIndexOrThrow("needReplace")) == 1,
                                cr.getInt(cr.getColumnIndexOrThrow("needReplaceTimeOffset"))
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.eAiDEX("getPairedTransmitter err -> ${e.message}")
            } finally {
                // Closes the cursor on success and on error alike.
                cursor?.close()
            }
            return@withContext transmitter
        }
    }

    /**
     * Deletes every row. It returns true even when the database is missing, because the null-safe
     * call just skips the delete; it returns false only if delete throws.
     */
    suspend fun removeAllTransmitter(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            DBManager.writableDatabase?.delete("TransmitterEntity", null, null)
            true
        } catch (e: Exception) {
            LogUtil.eAiDEX("removeAllTransmitter err -> ${e.message}")
            false
        }
    }

    /**
     * Clears the table before inserting, so after success the new entity is the only row. Returns
     * true only when a row id is produced.
     */
    suspend fun insertTransmitter(entity: SensorEntity): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val db = DBManager.writableDatabase
            db?.delete("TransmitterEntity", null, null)
            ContentValues().apply {
                // The key bytes are stored as Base64 text; getPairedTransmitter and
                // queryNeedUpload decode them back.
                put(
                    "deviceKey",
                    Base64.encodeBase64String(entity.deviceKey)
                )
                put("deviceMac", entity.deviceMac)
                put("uploadState", entity.uploadState)
                put("sensorId", entity.sensorId)
                put("deviceSn", entity.deviceSn)
                put("userId", entity.userId)
                put("version", entity.version)
                put("deviceName", entity.deviceName)
                put("deviceModel", entity.deviceModel)
                put("modelName", entity.modelName)
                put("sensorLifeTime", entity.sensorLifeTime)
                // Formatted with the entity's own timezone, matching toDate(timezone) on read. A
                // null start time stores null.
                put(
                    "sensorStartTime",
                    entity.sensorStartTime?.formatWithZone(entity.timezone)
                )
                put("briefIndex", entity.briefIndex)
                put("smoothVersion", entity.smoothVersion)
                put("timezone", entity.timezone)
                // A null pair and a false flag both store 0.
                put("needReplace", if (entity.needReplaceInfo?.first == true) 1 else 0)
                put("needReplaceTimeOffset", entity.needReplaceInfo?.second)
                put("rawIndex", entity.rawIndex)
                put("calIndex", entity.calIndex)
                // "other" is written but none of this object's read methods map it back.
                put("other", entity.other)
            }.run {
                // insertWithOnConflict returns -1 on failure, which is mapped to false, as is a
                // missing database.
                db?.insertWithOnConflict(
                    "TransmitterEntity",
                    null,
                    this,
                    SQLiteDatabase.CONFLICT_REPLACE
                ) ?: -1L
            } != -1L
        } catch (e: Exception) {
            LogUtil.eAiDEX("insertTransmitter err -> ${e.message}")
            false
        }
    }

    /**
     * Overwrites the rows whose deviceSn matches the entity. sensorStartTime and timezone are not
     * in the values, so their stored values are kept. The affected-row count is ignored: it
     * returns true when no row matches or the database is missing, and false only on an exception.
     */
    suspend fun updateTransmitter(entity: SensorEntity): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // Logs the whole entity through its toString before writing.
            LogUtil.eAiDEX("updateTransmitter -> $entity")
            DBManager.writableDatabase?.run {
                update(
                    "TransmitterEntity",
                    ContentValues().apply {
                        put(
                            "deviceKey",
                            Base64.encodeBase64String(entity.deviceKey)
                        )
                        put("uploadState", entity.uploadState)
                        put("deviceMac", entity.deviceMac)
                        put("sensorId", entity.sensorId)
                        put("deviceSn", entity.deviceSn)
                        put("userId", entity.userId)
                        put("version", entity.version)
                        put("deviceName", entity.deviceName)
                        put("deviceModel", entity.deviceModel)
                        put("modelName", entity.modelName)
                        put("sensorLifeTime", entity.sensorLifeTime)
                        put("briefIndex", entity.briefIndex)
                        put("smoothVersion", entity.smoothVersion)
                        put("needReplace", if (entity.needReplaceInfo?.first == true) 1 else 0)
                        put("needReplaceTimeOffset", entity.needReplaceInfo?.second)
                        put("rawIndex", entity.rawIndex)
                        put("calIndex", entity.calIndex)
                        put("other", entity.other)
                    },
                    "deviceSn=?",
                    arrayOf(entity.deviceSn)
                )
            }
            true
        } catch (e: Exception) {
            LogUtil.eAiDEX("updateTransmitter err -> ${e.message}")
            false
        }
    }

    /**
     * Returns the newest row with uploadState 1, or null when none exists or an error occurs.
     * Unlike getPairedTransmitter it also reads uploadState and always decodes deviceKey. It sets
     * neither sensorRtosKey nor sensorPairingKey.
     */
    suspend fun queryNeedUpload(): SensorEntity? = withContext(Dispatchers.IO) {
        var cursor: Cursor? = null
        var transmitter: SensorEntity? = null
        try {
            cursor = DBManager.writableDatabase?.query(
                "TransmitterEntity",
                null,
                "uploadState=?",
                arrayOf("1"),
                null,
                null,
                "idx desc",
                "1"
            )
            cursor?.also { cr ->
                if (cr.count > 0) {
                    cr.moveToFirst()
                    transmitter = SensorEntity()
                    transmitter?.apply {
                        idx = cr.getLong(cr.getColumnIndexOrThrow("idx"))
                        uploadState =
                            cr.getInt(cr.getColumnIndexOrThrow("uploadState"))
                        briefIndex = cr.getInt(cr.getColumnIndexOrThrow("briefIndex"))
                        rawIndex = cr.getInt(cr.getColumnIndexOrThrow("rawIndex"))
                        calIndex = cr.getInt(cr.getColumnIndexOrThrow("calIndex"))
                        timezone = cr.getString(cr.getColumnIndexOrThrow("timezone"))
                        // Same rule as the paired read: a bad or missing start time becomes null.
                        try {
                            val sensorStartTime =
                                cr.getString(cr.getColumnIndexOrThrow("sensorStartTime"))
                            this.sensorStartTime = sensorStartTime.toDate(timezone)
                        } catch (e: Exception) {
                            this.sensorStartTime = null
                        }
                        // Decodes the Base64 text written by insertTransmitter or
                        // updateTransmitter back to key bytes.
                        deviceKey = Base64.decodeBase64(
                            cr.getString(cr.getColumnIndexOrThrow("deviceKey"))
                        )
                        deviceModel =
                            cr.getInt(cr.getColumnIndexOrThrow("deviceModel"))
                        deviceMac = cr.getString(cr.getColumnIndexOrThrow("deviceMac"))
                        deviceSn = cr.getString(cr.getColumnIndexOrThrow("deviceSn"))
                        sensorId = cr.getString(cr.getColumnIndexOrThrow("sensorId"))
                        deviceName =
                            cr.getString(cr.getColumnIndexOrThrow("deviceName"))
                        smoothVersion =
                            cr.getString(cr.getColumnIndexOrThrow("smoothVersion"))
                        sensorLifeTime =
                            cr.getInt(cr.getColumnIndexOrThrow("sensorLifeTime"))
                        version = cr.getString(cr.getColumnIndexOrThrow("version"))
                        needReplaceInfo = Pair(
                            cr.getInt(cr.getColumnIndexOrThrow("needReplace")) == 1,
                            cr.getInt(cr.getColumnIndexOrThrow("needReplaceTimeOffset"))
                        )
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.eAiDEX("updateTransmitter err -> ${e.message}")
        } finally {
            cursor?.close()
        }
        return@withContext transmitter
    }

    /**
     * Sets uploadState to 2 on every row with the entity's sensorId. With a single row in state 1,
     * a later queryNeedUpload then returns null. Returns false when the database is missing or the
     * update throws, and true otherwise, even if no row matched.
     */
    suspend fun updateSensorUploadStates(entity: SensorEntity): Boolean {
        return withContext(Dispatchers.IO) {
            val db = DBManager.writableDatabase ?: return@withContext false
            // The write runs inside a transaction, so endTransaction commits it only once it is
            // marked successful.
            db.beginTransaction()
            try {
                db.update(
                    "TransmitterEntity",
                    ContentValues().apply {
                        put("uploadState", 2)
                    },
                    "sensorId=?",
                    arrayOf(entity.sensorId)
                )
                // Must come before endTransaction; without it the update is rolled back.
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                return@withContext false
            } finally {
                // Runs on both the success path and the early return in catch, committing or
                // rolling back the transaction.
                db.endTransaction()
            }
            true
        }
    }
}
