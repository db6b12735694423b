/*
 * Collects CGM history rows from CGMHistoryEntity in an inclusive deviceTimeStamp range,
 * optionally limited to one serial number, and returns one EngineeringDataEntity per row. Each
 * entity carries time, sensor, device and frontRecordId fields directly. The glucose, status and
 * raw readings go into a JSON object that is encrypted with AesUtil into data. The raw readings
 * are stored encrypted in the table, so they are decrypted and parsed to floats before being
 * packed and encrypted again inside the JSON. Exceptions are dropped and the list read so far is
 * returned.
 */
package com.talmeria.xlib.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talmeria.xlib.entity.EngineeringDataEntity
import com.talmeria.xlib.service.AesUtil

import java.util.Date

import org.json.JSONObject

suspend fun HistoryDAO.queryEngineeringData(
    deviceSn: String?,
    beginDate: Date,
    endDate: Date
): MutableList<EngineeringDataEntity> {
    // Declared outside the try so a failure partway through still returns the entities already
    // added.
    val engineerings: MutableList<EngineeringDataEntity> = ArrayList<EngineeringDataEntity>()
    var cursor: Cursor? = null
    try {
        val db: SQLiteDatabase? = DBManager.writableDatabase
        // With a serial number the query is parameterised and sorted by timeOffset. Without one,
        // the raw query has no device filter and no ORDER BY. Both compare deviceTimeStamp with
        // Date.getTime(), inclusive at each end.
        if (deviceSn != null && deviceSn.length != 0) {
            if (db != null) {
                cursor = db.query(
                    "CGMHistoryEntity", null, "deviceTimeStamp" + " >= ? and " +
                            "deviceTimeStamp" + " <= ? and " + "deviceSn" + " = ? ",
                    arrayOf<String?>(
                        beginDate.getTime().toString(), endDate.getTime().toString(), deviceSn
                    ), null, null, "timeOffset", null
                )
            }
        } else {
            if (db != null) {
                cursor = db.rawQuery(
                    "SELECT * FROM " + "CGMHistoryEntity" + " WHERE " +
                            "deviceTimeStamp" + " >= " + beginDate.getTime() + " and " +
                            "deviceTimeStamp" + "  <= " + endDate.getTime(), null
                )
            }
        }
        // A null cursor, from a missing database, and an empty result both skip the loop and yield
        // an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst()
            val count = cursor.getCount()
            var index = 0
            // The loop runs getCount() times after moveToFirst and advances once per row, so each
            // row is read once.
            while (index < count) {
                val entity: EngineeringDataEntity = EngineeringDataEntity()
                entity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
                entity.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                entity.appTimeZone =
                    cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                entity.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                entity.sensorId = cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                entity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
                entity.frontRecordId =
                    cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
                val otherJson = JSONObject()
                otherJson.put(
                    "timeOffset",
                    cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
                )
                otherJson.put("glucose", cursor.getInt(cursor.getColumnIndexOrThrow("glucose")))
                otherJson.put("status", cursor.getInt(cursor.getColumnIndexOrThrow("status")))
                otherJson.put("quality", cursor.getInt(cursor.getColumnIndexOrThrow("quality")))
                otherJson.put(
                    "glucoseIsValid",
                    cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
                )

                // Each raw column holds encrypted text. Decrypted text equal to "null" puts a null
                // value, which leaves the key out of the JSON. Any other text is parsed with
                // toFloat, so decrypted "12.5" is put as 12.5, while non-numeric text throws and
                // ends the scan through the catch below.
                otherJson.put(
                    "rawOne", AesUtil.decrypt(
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                "rawOne"
                            )
                        )
                    ).let { if (it == "null") null else it.toFloat() }
                )
                otherJson.put(
                    "rawTwo", AesUtil.decrypt(
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                "rawTwo"
                            )
                        )
                    ).let { if (it == "null") null else it.toFloat() }
                )
                otherJson.put(
                    "rawVc", AesUtil.decrypt(
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                "rawVc"
                            )
                        )
                    ).let { if (it == "null") null else it.toFloat() }
                )
                otherJson.put(
                    "rawIsValid",
                    cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
                )
                otherJson.put(
                    "appTime",
                    cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
                )
                otherJson.put(
                    "appTimeZone",
                    cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
                )
                otherJson.put(
                    "eventWarning",
                    cursor.getInt(cursor.getColumnIndexOrThrow("eventWarning"))
                )
                otherJson.put(
                    "frontRecordId",
                    cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
                )
                otherJson.put(
                    "deviceStatus",
                    cursor.getInt(cursor.getColumnIndexOrThrow("deviceStatus"))
                )
                otherJson.put(
                    "appCreateTime",
                    cursor.getString(cursor.getColumnIndexOrThrow("appCreateTime"))
                )
                otherJson.put(
                    "dstOffset",
                    cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
                )
                otherJson.put(
                    "sensorId",
                    cursor.getString(cursor.getColumnIndexOrThrow("sensorId"))
                )
                // The whole JSON text is encrypted, so the raw values decrypted above leave this
                // method only inside data.
                entity.data = AesUtil.encrypt(otherJson.toString().toByteArray())
                engineerings.add(entity) // 将 EngineeringData 对象添加到列表中
                cursor.moveToNext()
                index++
            }
        }
    } catch (e: Exception) {
    } finally {
        // Closes the cursor on every path, including after an exception that the empty catch above
        // drops without logging.
        cursor?.close()
    }
    return engineerings
}
