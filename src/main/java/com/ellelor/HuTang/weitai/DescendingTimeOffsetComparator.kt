/*
 * Sorts history entries by timeOffset, largest first, by swapping the arguments to compareValues;
 * for example, offsets 5 and 9 sort as 9, 5.
 */
package com.ellelor.HuTang.weitai

import com.talmeria.xlib.entity.CGMHistoryEntity
import kotlin.comparisons.compareValues

class DescendingTimeOffsetComparator : Comparator<CGMHistoryEntity> {
    override fun compare(lhs: CGMHistoryEntity, rhs: CGMHistoryEntity): Int =
        compareValues(rhs.timeOffset, lhs.timeOffset)
}
