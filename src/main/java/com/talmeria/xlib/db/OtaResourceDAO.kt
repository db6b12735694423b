/*
 * Reads and writes OTA resource rows in the SQLite table "OtaResourceEntity" through
 * DBManager.writableDatabase, copying each row column by column into an OtaResourceEntity. Every
 * public method is a suspend function that moves its work onto Dispatchers.IO, so it must be
 * called from a coroutine. Each catches exceptions and logs them rather than throwing, so callers
 * see null, an empty list or a partial result instead of an error. Writes go through
 * insertOtaResourceList, which runs the internal insert helper for every entity inside one
 * transaction. removeOthers prunes rows so that only two resource versions remain.
 */
package com.talmeria.xlib.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.talmeria.xlib.ble.ota.OtaResourceEntity
import com.talmeria.xlib.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OtaResourceDAO {

    /**
     * Looks up one row that matches all four strings exactly. The order "idx desc" with limit "1"
     * means that when several rows match, the one with the highest idx wins. It returns null when
     * nothing matches or writableDatabase is null.
     */
    suspend fun queryOtaResourceByVersion(settingType: String, aidexVersion: String, version: String, resourceVersion: String): OtaResourceEntity? {
        return withContext(Dispatchers.IO) {
            LogUtil.xLogE("queryOtaResourceByVersion settingType=$settingType version=$version resourceVersion=$resourceVersion")
            var result: OtaResourceEntity? = null
            var cursor: Cursor? = null
            try {
                cursor = DBManager.writableDatabase?.query("OtaResourceEntity", null,
                    "settingType=? and aidexVersion=? and version=? and resourceVersion=?",
                    arrayOf(settingType, aidexVersion, version, resourceVersion), null, null, "idx desc", "1")
                // The count check keeps result null for an empty match. moveToFirst is needed
                // because a fresh cursor sits before the first row.
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    val otaResourceEntity = OtaResourceEntity()
                    // result is set before the fields are read. If getColumnIndexOrThrow throws
                    // part-way through, for example because a column is missing, the entity is
                    // returned with only the fields read before the failure.
                    result = otaResourceEntity
                    otaResourceEntity.aidexVersion =
                        cursor.getString(cursor.getColumnIndexOrThrow("aidexVersion"))
                    otaResourceEntity.fileType =
                        cursor.getInt(cursor.getColumnIndexOrThrow("fileType"))
                    otaResourceEntity.version =
                        cursor.getString(cursor.getColumnIndexOrThrow("version"))
                    otaResourceEntity.localFilePath =
                        cursor.getString(cursor.getColumnIndexOrThrow("localFilePath"))
                    otaResourceEntity.ossFileUrl =
                        cursor.getString(cursor.getColumnIndexOrThrow("ossFileUrl"))
                    otaResourceEntity.settingContent =
                        cursor.getString(cursor.getColumnIndexOrThrow("settingContent"))
                    otaResourceEntity.settingType =
                        cursor.getString(cursor.getColumnIndexOrThrow("settingType"))
                    otaResourceEntity.settingTypeVersionKey =
                        cursor.getString(cursor.getColumnIndexOrThrow("settingTypeVersionKey"))
                    otaResourceEntity.settingVersion =
                        cursor.getString(cursor.getColumnIndexOrThrow("settingVersion"))
                    otaResourceEntity.sha256 =
                        cursor.getString(cursor.getColumnIndexOrThrow("sha256"))
                    otaResourceEntity.resourceVersion =
                        cursor.getString(cursor.getColumnIndexOrThrow("resourceVersion"))
                }
            } catch (e: Exception) {
                LogUtil.eAiDEX("queryOtaResourceByKey err -> " + e.message)
            } finally {
                // The finally block closes the cursor on the success, empty and exception paths
                // alike.
                cursor?.close()
            }
            result
        }
    }

    /**
     * fileType defaults to 1 and is bound as its decimal string, so 1 becomes "1" in the selection
     * arguments. No order is given, so rows come back in whatever order SQLite yields. The result
     * is never null: it is empty when there is no database, no match or an early error.
     */
    suspend fun queryOtaResource(settingType: String, aidexVersion: String, resourceVersion: String, fileType: Int = 1): MutableList<OtaResourceEntity> {
        return withContext(Dispatchers.IO) {
            val mutableList: MutableList<OtaResourceEntity> = mutableListOf()
            var cursor: Cursor? = null
            try {
                cursor = DBManager.writableDatabase?.query("OtaResourceEntity", null,
                    "settingType=? and aidexVersion=? and resourceVersion=? and fileType=?",
                    arrayOf(settingType, aidexVersion, resourceVersion, fileType.toString()), null, null, null, null)
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    // The loop reads exactly count rows, advancing once per pass. With count 3 it
                    // reads rows 0, 1 and 2, and the last moveToNext just steps past the end.
                    for (index in 0 until cursor.count) {
                        val otaResourceEntity = OtaResourceEntity()
                        otaResourceEntity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                        otaResourceEntity.aidexVersion = cursor.getString(cursor.getColumnIndexOrThrow("aidexVersion"))
                        otaResourceEntity.fileType = cursor.getInt(cursor.getColumnIndexOrThrow("fileType"))
                        otaResourceEntity.version = cursor.getString(cursor.getColumnIndexOrThrow("version"))
                        otaResourceEntity.localFilePath = cursor.getString(cursor.getColumnIndexOrThrow("localFilePath"))
                        otaResourceEntity.ossFileUrl = cursor.getString(cursor.getColumnIndexOrThrow("ossFileUrl"))
                        otaResourceEntity.settingContent = cursor.getString(cursor.getColumnIndexOrThrow("settingContent"))
                        otaResourceEntity.settingType = cursor.getString(cursor.getColumnIndexOrThrow("settingType"))
                        otaResourceEntity.settingTypeVersionKey = cursor.getString(cursor.getColumnIndexOrThrow("settingTypeVersionKey"))
                        otaResourceEntity.settingVersion = cursor.getString(cursor.getColumnIndexOrThrow("settingVersion"))
                        otaResourceEntity.sha256 = cursor.getString(cursor.getColumnIndexOrThrow("sha256"))
                        otaResourceEntity.resourceVersion = cursor.getString(cursor.getColumnIndexOrThrow("resourceVersion"))
                        mutableList.add(otaResourceEntity)
                        cursor.moveToNext()
                    }
                }
            } catch (e: Exception) {
                LogUtil.eAiDEX("queryOtaResource error --> " + e.message)
            } finally {
                cursor?.close()
            }
            mutableList
        }
    }

    /**
     * Unlike queryOtaResource, this returns null rather than an empty list when the table is empty
     * or the database is missing. The list is only created once at least one row exists.
     */
    suspend fun queryAllOtaResource(): MutableList<OtaResourceEntity>? {
        return withContext(Dispatchers.IO) {
            var mutableList: MutableList<OtaResourceEntity>? = null
            var cursor: Cursor? = null
            try {
                cursor = DBManager.writableDatabase?.query("OtaResourceEntity", null, null, null, null, null, null, null)
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    mutableList = mutableListOf()
                    for (index in 0 until cursor.count) {
                        val otaResourceEntity = OtaResourceEntity()
                        otaResourceEntity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
                        otaResourceEntity.aidexVersion = cursor.getString(cursor.getColumnIndexOrThrow("aidexVersion"))
                        otaResourceEntity.fileType = cursor.getInt(cursor.getColumnIndexOrThrow("fileType"))
                        otaResourceEntity.version = cursor.getString(cursor.getColumnIndexOrThrow("version"))
                        otaResourceEntity.localFilePath = cursor.getString(cursor.getColumnIndexOrThrow("localFilePath"))
                        otaResourceEntity.ossFileUrl = cursor.getString(cursor.getColumnIndexOrThrow("ossFileUrl"))
                        otaResourceEntity.settingContent = cursor.getString(cursor.getColumnIndexOrThrow("settingContent"))
                        otaResourceEntity.settingType = cursor.getString(cursor.getColumnIndexOrThrow("settingType"))
                        otaResourceEntity.settingTypeVersionKey = cursor.getString(cursor.getColumnIndexOrThrow("settingTypeVersionKey"))
                        otaResourceEntity.settingVersion = cursor.getString(cursor.getColumnIndexOrThrow("settingVersion"))
                        otaResourceEntity.sha256 = cursor.getString(cursor.getColumnIndexOrThrow("sha256"))
                        otaResourceEntity.resourceVersion = cursor.getString(cursor.getColumnIndexOrThrow("resourceVersion"))
                        mutableList?.add(otaResourceEntity)
                        cursor.moveToNext()
                    }
                    cursor.close()
                }
                // The log runs only when no exception was thrown; a null list prints as "null".
                LogUtil.xLogE("OtaResourceDAO.queryOtaResource result --> $mutableList")
            } catch (e: Exception) {
                LogUtil.eAiDEX("queryOtaResource error --> " + e.message)
            } finally {
                cursor?.close()
            }
            mutableList
        }
    }

    /**
     * setTransactionSuccessful is reached only if no exception escapes the loop. If one does,
     * endTransaction rolls back every row inserted by this call. With a null database, each
     * transaction call is skipped and insert writes nothing.
     */
    suspend fun insertOtaResourceList(entityList: MutableList<OtaResourceEntity>) {
        withContext(Dispatchers.IO) {
            val sqLiteDatabase = DBManager.writableDatabase
            try {
                sqLiteDatabase?.beginTransaction()
                for (otaResourceEntity in entityList) {
                    if (otaResourceEntity != null) {
                        insert(sqLiteDatabase, otaResourceEntity)
                    }
                }
                sqLiteDatabase?.setTransactionSuccessful()
            } catch (e: Exception) {
                LogUtil.eAiDEX("insertOtaResourceList error" + e.message)
            } finally {
                sqLiteDatabase?.endTransaction()
            }
        }
    }

    /**
     * Copies all twelve fields, idx included, into ContentValues under the same column names the
     * query methods read back. It opens no transaction of its own, so calling it directly commits
     * each row separately. Within insertOtaResourceList, the rows commit together.
     */
    internal fun insert(db: SQLiteDatabase?, otaResourceEntity: OtaResourceEntity) {
        val contentValues = ContentValues()
        contentValues.put("idx", otaResourceEntity.idx)
        contentValues.put("settingTypeVersionKey", otaResourceEntity.settingTypeVersionKey)
        contentValues.put("settingVersion", otaResourceEntity.settingVersion)
        contentValues.put("localFilePath", otaResourceEntity.localFilePath)
        contentValues.put("settingContent", otaResourceEntity.settingContent)
        contentValues.put("sha256", otaResourceEntity.sha256)
        contentValues.put("ossFileUrl", otaResourceEntity.ossFileUrl)
        contentValues.put("settingType", otaResourceEntity.settingType)
        contentValues.put("version", otaResourceEntity.version)
        contentValues.put("fileType", otaResourceEntity.fileType)
        contentValues.put("aidexVersion", otaResourceEntity.aidexVersion)
        contentValues.put("resourceVersion", otaResourceEntity.resourceVersion)
        // With CONFLICT_REPLACE, a row that collides on a unique
        // or primary key column is deleted and the new one inserted, so saving the same entry
        // twice keeps only the latest values. If db is null nothing is written.
        db?.insertWithOnConflict("OtaResourceEntity", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Deletes every resource whose resourceVersion is null or matches neither given version
    suspend fun removeOthers(curVersion: String, oldVersion: String): Any? {
        return withContext(Dispatchers.IO) {
            try {
                // For example, with curVersion "2" and oldVersion "1", rows with resourceVersion
                // "1" or "2" are kept, while rows with "3" or NULL are deleted. The IS NULL branch
                // is required because in SQL a comparison with NULL using != yields NULL, not
                // true, so those rows would otherwise survive. The try block yields the
                // deleted-row count, or null when writableDatabase is null. The catch yields the
                // logging call's value, which is why the return type is Any?.
                DBManager.writableDatabase?.delete(
                    "OtaResourceEntity",
                    "(resourceVersion != ? AND resourceVersion != ?) OR resourceVersion IS NULL",
                    arrayOf(curVersion, oldVersion)
                )
            } catch (e: Exception) {
                LogUtil.eAiDEX("removeOthers error" + e.message)
            }
        }
    }
}
