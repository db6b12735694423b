/*
 * Keeps the high and low glucose thresholds in memory, backed by SharedPreferencesUtils. A getter
 * loads the stored value while the cached field is zero, and a setter writes any changed value
 * straight through to storage.
 */
package com.talmeria.xlib.util.manager

import com.talmeria.xlib.util.sp.SPKey
import com.talmeria.xlib.util.sp.SharedPreferencesUtils

object ThresholdManager {
    /**
     * 血糖高阈值
     */
    var hyper = 0f
        get() {
            // Zero marks "not loaded yet". A stored zero is therefore re-read on every access, and
            // the default is 10 × 18 = 180.
            if(0f == field)
                field = SharedPreferencesUtils.instance()
                    .getFloatParam(SPKey.HYPER_VALUE, 10f * 18)
            return field
        }
        set(value) {
            // An unchanged value is skipped, so no redundant preference write happens.
            if (value == field)
                return
            field = value
            SharedPreferencesUtils.instance()
                .putFloatParam(SPKey.HYPER_VALUE, field)
        }


    /**
     * 血糖低阈值
     */
    var hypo = 0f
        get() {
            // The default is 3.9 × 18 = 70.2 when nothing has been stored.
            if(0f == field)
                field = SharedPreferencesUtils.instance()
                    .getFloatParam(SPKey.HYPO_VALUE, 3.9f * 18)
            return field
        }
        set(value) {
            if (value == field)
                return
            field = value
            SharedPreferencesUtils.instance()
                .putFloatParam(SPKey.HYPO_VALUE, field)
        }
}
