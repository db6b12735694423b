/*
 * Carries a snapshot of a sensor's status. The state is always present, and the optional warm-up,
 * trend, reading and offset values come through the constructor. remainHour and isPaired are
 * assigned afterwards, and any of these may be null.
 */
package com.talmeria.xlib.entity

import com.talmeria.xlib.ble.device.DeviceModel
import com.talmeria.xlib.state.SensorStatus
import java.util.Date

class SensorStatusEntity(
        var state: SensorStatus,
        var warmUpRemainTime: Int? = null,
        var glucoseTrend: DeviceModel.GlucoseTrend? = null,
        var glucoseTime: Date? = null,
        var glucose: Float? = null,
        var timeOffset: Int? = null
) {
    var remainHour: Int? = null
    var isPaired: Boolean? = null

    override fun toString(): String {
        var ret = "(state=$state"
        ret += ", warmUpRemainTime=$warmUpRemainTime"
        ret += ", remainHour=$remainHour"
        ret += ", glucoseTrend=$glucoseTrend"
        ret += ", glucoseTime=$glucoseTime"
        ret += ", glucose=$glucose"
        // timeOffset is printed under the label eventIndex.
        ret += ", eventIndex=$timeOffset"
        ret += ", isPaired=$isPaired)"
        return ret
    }
}
