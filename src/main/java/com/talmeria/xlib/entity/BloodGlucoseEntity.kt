/*
 * Blood-glucose record; setting timeInfo also fills the inherited time fields.
 */
package com.talmeria.xlib.entity

import java.util.Date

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
            // A null date clears appTime and timestamp, yet the zone and DST offset are still
            // recorded.
            setEventTime(value)
        }
}
