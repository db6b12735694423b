package com.talmeria.xlib.entity

import com.talmeria.xlib.util.formatWithoutZone
import java.util.Date
import java.util.TimeZone

class BloodGlucoseEntity : BaseEventEntity() {
    var bloodGlucoseId: String? = null
    var sensorId: String? = null
    var deviceSn: String? = null
    var bloodGlucoseMg: Int = 0
    var testTag: Int? = null
    var other: String? = null
    var data: String? = null
    var timeInfo: Date? = null
        set(value) {
            field = value
            appTime = value?.formatWithoutZone()
            appTimeZone = TimeZone.getDefault().id
            dstOffset = calDstOffset()
            timestamp = value?.time
        }
}
