package com.talmeria.xlib

import com.talmeria.xlib.entity.CGMHistoryEntity

class GlucoseTrendComparator<T> : Comparator<CGMHistoryEntity>{
    override fun compare(o: CGMHistoryEntity, o1: CGMHistoryEntity): Int {
        // Sorts ascending by timestamp, so the oldest entry comes first.
        return compareValues(o.timestamp, o1.timestamp)
    }

}
