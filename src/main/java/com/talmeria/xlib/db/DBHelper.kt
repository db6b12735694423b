package com.talmeria.xlib.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.talmeria.xlib.util.LogUtil

class DBHelper(
    context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {
    override fun onCreate(db: SQLiteDatabase) {
        // frontRecordId is UNIQUE ON CONFLICT REPLACE, so inserting a row with an existing
        // frontRecordId deletes the old row and stores the new one under a fresh idx.
        db.execSQL(
            "create table IF NOT EXISTS CGMHistoryEntity(" + "idx integer primary key autoincrement," +
                    "autoIncrementColumn INTEGER," +
                    "briefUploadState INTEGER," + "rawUploadState INTEGER," + "uploadState INTEGER," +
                    "eventWarning INTEGER," + "cgmRecordId TEXT," + "deviceSn TEXT," +
                    "quality TEXT," + "sensorId TEXT," + "appTime TEXT," + "deviceTimeStamp TEXT," +
                    "appCreateTime TEXT," + "timeZone TEXT," + "dstOffset TEXT," +
                    "glucose INTEGER," + "smooth REAL," + "smoothState INTEGER," +
                    "deviceStatus INTEGER," + "glucoseIsValid INTEGER," + "rawIsValid INTEGER," +
                    "timeOffset INTEGER," + "status INTEGER," + "rawOne TEXT," + "rawTwo TEXT," + "rawVc TEXT," +
                    "frontRecordId TEXT UNIQUE ON CONFLICT REPLACE," + "data TEXT," + "other TEXT" + ")"
        )
        // deviceSn is UNIQUE ON CONFLICT REPLACE, so the table keeps at most one row per device
        // serial and a later insert overwrites it.
        db.execSQL(
            "create table IF NOT EXISTS TransmitterEntity(" +
                    "idx integer primary key autoincrement," +
                    "uploadState INTEGER," + "deviceKey TEXT," + "deviceMac TEXT," + "sensorId TEXT," +
                    "deviceSn TEXT UNIQUE ON CONFLICT REPLACE," + "userId TEXT," + "version TEXT," +
                    "deviceName TEXT," + "modelName TEXT," + "other TEXT," + "deviceModel INTEGER," +
                    "sensorLifeTime INTEGER," + "sensorStartTime TEXT," + "timezone TEXT," +
                    "briefIndex INTEGER," + "rawIndex INTEGER," + "needReplace INTEGER," +
                    "needReplaceTimeOffset INTEGER," + "smoothVersion TEXT," + "calIndex INTEGER" + ")"
        )

        // A calibrationId that is already stored is replaced rather than duplicated.
        db.execSQL(
            "create table IF NOT EXISTS CalibrateEntity(" +
                    "idx integer primary key autoincrement," +
                    "calibrationId TEXT UNIQUE ON CONFLICT REPLACE,deviceSn TEXT,sensorId TEXT,referenceGlucose INTEGER," +
                    "cf REAL,offset REAL,isValid INTEGER,calIndex INTEGER,timeOffset INTEGER," +
                    "appTime TEXT,timeZone TEXT,dstOffset INTEGER," +
                    "uploadState INTEGER,deviceTimeStamp INTEGER," +
                    "data TEXT," + "other TEXT" + ")"
        )

        // Rows are keyed by settingTypeVersionKey, and a repeated key replaces the earlier
        // resource row.
        db.execSQL(
            "create table IF NOT EXISTS OtaResourceEntity(" +
                    "idx integer primary key autoincrement," +
                    "settingTypeVersionKey TEXT UNIQUE ON CONFLICT REPLACE,settingVersion TEXT," +
                    "localFilePath TEXT," +
                    "settingContent TEXT," + "sha256 TEXT," + "ossFileUrl TEXT," +
                    "settingType TEXT," + "version TEXT," + "fileType INTEGER," +
                    "aidexVersion TEXT," + "resourceVersion TEXT" + ")"
        )

        // These two tables are also created from onUpgrade for databases older than version 4, so
        // their definitions live in shared helpers.
        createBgTable(db)

        createOtaRecordTable(db)

        LogUtil.eAiDEX("db onCreate finish")
    }

    private fun createBgTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table IF NOT EXISTS BgEntity(" +
                    "idx integer primary key autoincrement," +
                    "bloodGlucoseId TEXT UNIQUE ON CONFLICT REPLACE,deviceSn TEXT,sensorId TEXT,testTag TEXT,bloodGlucoseMg INTEGER," +
                    "appTime TEXT,timeZone TEXT,dstOffset INTEGER," +
                    "uploadState INTEGER,timestamp INTEGER," +
                    "data TEXT," + "other TEXT" + ")"
        )
    }

    /**
     * deviceSn is UNIQUE ON CONFLICT REPLACE here too, so each device keeps only its latest OTA
     * record.
     */
    private fun createOtaRecordTable(db: SQLiteDatabase) {

        db.execSQL(
            "create table IF NOT EXISTS OtaRecordEntity(" + "idx integer primary key autoincrement," +
                    "deviceSn TEXT UNIQUE ON CONFLICT REPLACE,needOta INTEGER,uploadState INTEGER,needDpu INTEGER," +
                    "appOldVersion TEXT,sensorId TEXT,aidexVersion TEXT,appTime TEXT," +
                    "appTimeZone TEXT,bootOldVersion TEXT,otaWriteRet INTEGER," +
                    "appNewVersion TEXT,bootNewVersion TEXT,dpNewVersion TEXT," +
                    "canUpload TEXT," + "dpOldVersion TEXT" + ")"
        )
    }

    /**
     * Example: going from version 3 to 5 first creates BgEntity and OtaRecordEntity, then runs
     * each column check. The column checks run on every upgrade whatever oldVersion is, because
     * ALTER TABLE ADD COLUMN fails on a column that already exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.eAiDEX("db onUpgrade")
        // An exception stops the remaining steps but is only logged. onUpgrade then returns
        // normally, so SQLiteOpenHelper still records newVersion and keeps the steps that
        // completed.
        try {
            if (oldVersion < 4) {
                createBgTable(db)

                createOtaRecordTable(db)
            }

            if (!isColumnExists(db, "CGMHistoryEntity", "appCreateTime")) {
                LogUtil.eAiDEX("ALTER TABLE CGMHistoryEntity ADD COLUMN appCreateTime TEXT")
                db.execSQL("ALTER TABLE CGMHistoryEntity ADD COLUMN appCreateTime TEXT")
            }

            if (!isColumnExists(db, "TransmitterEntity", "smoothVersion")) {
                LogUtil.eAiDEX("ALTER TABLE TransmitterEntity ADD COLUMN smoothVersion TEXT")
                db.execSQL("ALTER TABLE TransmitterEntity ADD COLUMN smoothVersion TEXT")
            }
            if (!isColumnExists(db, "TransmitterEntity", "timezone")) {
                LogUtil.eAiDEX("ALTER TABLE TransmitterEntity ADD COLUMN timezone TEXT")
                db.execSQL("ALTER TABLE TransmitterEntity ADD COLUMN timezone TEXT")
            }

            if (!isColumnExists(db, "TransmitterEntity", "modelName")) {
                LogUtil.eAiDEX("ALTER TABLE TransmitterEntity ADD COLUMN modelName TEXT")
                db.execSQL("ALTER TABLE TransmitterEntity ADD COLUMN modelName TEXT")
            }
        } catch (e: Exception) {
            LogUtil.eAiDEX("onUpgrade err:" + e.message)
        }
    }

    private fun isColumnExists(
        db: SQLiteDatabase,
        tableName: String, columnName: String
    ): Boolean {
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("PRAGMA table_info($tableName)", null)
            if (cursor == null) return false
            while (cursor.moveToNext()) {
                val name: String? = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                if (columnName == name) {
                    return true
                }
            }
            return false
        } finally {
            // Runs on the early return, the normal return and on exceptions, so the cursor is
            // always released.
            cursor?.close()
        }
    }
}
