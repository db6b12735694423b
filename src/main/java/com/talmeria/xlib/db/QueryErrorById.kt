/*
 * Loads the full CGMHistoryEntity rows for one sensor whose status is 2 and whose timeOffset is
 * greater than startIndex, in ascending timeOffset order, and maps each column onto a
 * CGMHistoryEntity. The stored other and data strings are copied as they are, and only the three
 * raw readings are decrypted. No exception is caught in this method.
 */
package com.talmeria.xlib.db

import android.database.Cursor

import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.service.AesUtil

suspend fun HistoryDAO.queryErrorById(sensorId: String, startIndex: Int): MutableList<CGMHistoryEntity> {
    val db = DBManager.writableDatabase
    // sensorId is bound as an argument, while startIndex is written into the SQL text. The
    // comparison is strict, so startIndex 10 returns timeOffset 11 and above but not 10. A null
    // database leaves cursor null and gives an empty list.
    val cursor: Cursor? = db?.rawQuery(
        "SELECT * FROM " +
                "CGMHistoryEntity" + " WHERE " + "sensorId" + "= ? and " +
                "status" + " = 2 and " +
                "timeOffset" + " > " + startIndex + " order by " + "timeOffset",
        arrayOf(sensorId)
    )
    val list: MutableList<CGMHistoryEntity> = ArrayList<CGMHistoryEntity>()
    if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst()
        var i = 0
        val count = cursor.getCount()
        while (i < count) {
            val entity = CGMHistoryEntity()
            entity.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"))
            entity.briefUploadState =
                cursor.getInt(cursor.getColumnIndexOrThrow("briefUploadState"))
            entity.rawUploadState =
                cursor.getInt(cursor.getColumnIndexOrThrow("rawUploadState"))
            entity.quality = cursor.getInt(cursor.getColumnIndexOrThrow("quality"))
            entity.deviceSn = cursor.getString(cursor.getColumnIndexOrThrow("deviceSn"))
            entity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("deviceTimeStamp"))
            entity.appTime = cursor.getString(cursor.getColumnIndexOrThrow("appTime"))
            entity.appTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("timeZone"))
            entity.dstOffset = cursor.getString(cursor.getColumnIndexOrThrow("dstOffset"))
            entity.glucose = cursor.getInt(cursor.getColumnIndexOrThrow("glucose"))
            entity.rawIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("rawIsValid"))
            entity.glucoseIsValid =
                cursor.getInt(cursor.getColumnIndexOrThrow("glucoseIsValid"))
            entity.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
            entity.timeOffset = cursor.getInt(cursor.getColumnIndexOrThrow("timeOffset"))
            // Decrypted text "null" becomes a null field. Other text goes through toFloat, so a
            // non-numeric value throws out of this method to the caller.
            entity.rawOne =
                AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawOne")))
                    .let { if (it == "null") null else it.toFloat() }
            entity.rawTwo =
                AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawTwo")))
                    .let { if (it == "null") null else it.toFloat() }
            entity.rawVc =
                AesUtil.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("rawVc")))
                    .let { if (it == "null") null else it.toFloat() }
            entity.frontRecordId = cursor.getString(cursor.getColumnIndexOrThrow("frontRecordId"))
            entity.other = cursor.getString(cursor.getColumnIndexOrThrow("other"))
            entity.data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
            list.add(entity) // 将实体对象添加到列表中
            cursor.moveToNext()
            ++i
        }
    }
    // Closes the cursor once every row has been copied into the list.
    cursor?.close()
    return list
}
