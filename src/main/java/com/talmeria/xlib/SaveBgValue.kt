/*
 * Stores one blood glucose reading as a local history record, carrying the sensor ID and the
 * transmitter's serial number, then reports success through the callback.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.device.DeviceModel
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.insertBgHistoryList
import com.talmeria.xlib.entity.BloodGlucoseEntity
import java.util.Date

internal suspend fun saveBgValue(
    sensorId: String,
    transmitter: DeviceModel,
    bgValue: Int,
    tag: BgTag?,
    time: Date,
    callback: OperationCallback
) {
    val entity = BloodGlucoseEntity()
    entity.uploadState = 1
    entity.sensorId = sensorId
    entity.deviceSn = transmitter.entity.deviceSn
    entity.bloodGlucoseMg = bgValue
    // A null tag leaves testTag null.
    entity.testTag = tag?.id
    entity.timeInfo = time
    HistoryDAO.insertBgHistoryList(listOf(entity))
    // Reached only after the insert returns; if the insert throws, the callback is never called.
    callback.onSuccess()
}
