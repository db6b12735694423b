/*
 * Orders CGMHistoryEntity items by ascending timestamp; compareValues puts null timestamps first.
 */
package com.talmeria.xlib

import com.talmeria.xlib.entity.CGMHistoryEntity

class GlucoseTrendComparator : Comparator<CGMHistoryEntity>{
    override fun compare(first: CGMHistoryEntity, second: CGMHistoryEntity): Int {
        return compareValues(first.timestamp, second.timestamp)
    }

}
