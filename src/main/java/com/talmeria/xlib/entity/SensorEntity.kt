/*
 * Holds one sensor's identity, key and model data as mutable properties. Two setters derive other
 * fields: assigning sensorStartTime recomputes sensorId from deviceSn and startTimeToIndex, and
 * assigning deviceModel overwrites sensorLifeTime from a fixed table. Because of this, deviceSn
 * should be set before the start time, and an explicit life time must be assigned after the model.
 * getDeviceModelName builds a display name from modelName, the model table, bit 7 and
 * sensorLifeTime, checked in that order.
 */
package com.talmeria.xlib.entity

import com.talmeria.xlib.util.EncryptUtils
import java.util.Date

class SensorEntity {
    var briefIndex: Int = 0
    var isUnpaired: Boolean = false
    var idx: Long? = null
    var deviceMac: String? = null
    var version: String? = null
    var deviceSn: String? = null
    var smoothVersion: String? = null
    var sensorId: String? = null
    var userId: String? = null
    var timezone: String? = null
    var sensorStartTime: Date? = null
        set(startTime) {
            field = startTime
            if (startTime != null) {
                // sensorId is computed only here, so a later change to deviceSn does not update
                // it. A null start time keeps the previous sensorId.
                sensorId = EncryptUtils.md5(deviceSn + startTimeToIndex(startTime))
            }
        }

    var deviceModel: Int = 0
        set(deviceModel) {
            field = deviceModel
            // For example, model 0x04 gives 10. Any other code gives 0, including codes with bit 7
            // set.
            sensorLifeTime = when (deviceModel) {
                0x00 -> 15
                0x01 -> 10
                0x02 -> 8
                0x03 -> 15
                0x04 -> 10
                0x05 -> 8

                else -> 0
            }
        }
    var sensorLifeTime: Int = 0
    var rawIndex: Int = 0
    var calIndex: Int = 0
    var deviceKey: ByteArray? = null
    var deviceName: String? = null
    var other: String? = null
    var needReplaceInfo: Pair<Boolean, Int>? = null
    var uploadState: Int = 0
    var modelName: String? = null
    var sensorPairingKey: String? = null
    var sensorRtosKey: String? = null

    constructor()

    constructor(sn: String) {
        deviceSn = sn
    }

    fun startTimeToIndex(sensorStartTime: Date?): Int {
        // A null date, or a null time value, gives index 0.
        return sensorStartTime?.time?.millisToIntSeconds() ?: 0
    }

    fun setDeviceModel(typeWithFlag: Int, life: Int, deviceModelName: String) {
        // This assignment runs the deviceModel setter, which overwrites sensorLifeTime, so the
        // caller's life value is assigned after it.
        deviceModel = typeWithFlag
        this.sensorLifeTime = life
        this.modelName = deviceModelName
    }

    fun getDeviceModelName(): String {
        val name = modelName?.takeIf { it.isNotEmpty() }
        if(name != null){
            return name
        }

        // Codes 0x00 to 0x05 return here. The branches below are reached only for other codes.
        val deviceType = getDeviceTypeByModel(deviceModel).takeIf { it.isNotEmpty() }
        if (deviceType != null) {
            return deviceType
        }

        // bit 7 set: the name depends only on the sensor life time
        if ((deviceModel shr 7) and 0x1 == 1) {
            // Any life time other than 10 or 15 falls through to the empty result.
            when (sensorLifeTime) {
                10 -> return "1034_GX-01E_10"
                15 -> return "1034_GX-02E_15"
            }
        } else {
            // Bit 7 is clear here, but higher bits may be set. For example, 0x104 with life 10
            // masks to 0x04 and gives "1034_GX02_10".
            val typeName = getDeviceTypeByModel(deviceModel and 0x7f)
            if (typeName.isNotEmpty()) {
                return "${typeName}_$sensorLifeTime"
            }
        }
        // An empty string means no name could be resolved.
        return ""
    }

    private fun getDeviceTypeByModel(deviceModel: Int): String {
        when (deviceModel) {
            0x00 -> return "1034_GX01S"
            0x01 -> return "1034_GX02S"
            0x02 -> return "1034_GX03S"
            0x03 -> return "1034_GX03"
            0x04 -> return "1034_GX02"
            0x05 -> return "1034_GX01"
        }
        return ""
    }

    override fun toString(): String {
        // deviceKey is printed through contentToString, so the byte values appear instead of the
        // array's identity.
        return "SensorEntity(briefIndex=$briefIndex, isUnpaired=$isUnpaired, idx=$idx, deviceMac=$deviceMac, version=$version, deviceSn=$deviceSn, smoothVersion=$smoothVersion, sensorId=$sensorId, timezone=$timezone, sensorStartTime=$sensorStartTime, deviceModel=$deviceModel, sensorLifeTime=$sensorLifeTime, rawIndex=$rawIndex, calIndex=$calIndex, deviceKey=${if(deviceKey == null) "null" else deviceKey.contentToString()}, deviceName=$deviceName, userId=$userId, other=$other, needReplaceInfo=$needReplaceInfo, uploadState=$uploadState, modelName=$modelName, sensorPairingKey=$sensorPairingKey, sensorRtosKey=$sensorRtosKey)"
    }

}
