/*
 * Fetches glucose trends from the SDK for the given history, after multiplying both thresholds by
 * 18; for example, low 3.9 becomes 70.2f and high 10.0 becomes 180.0f.
 */
package com.ellelor.HuTang.weitai

import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.GlucoseTrendEntity

suspend fun loadGlucoseTrends(mergeList: List<CGMHistoryEntity>, low: Double, high: Double): GlucoseTrendEntity {
    return CGMManager.instance().getGlucoseTrends(mergeList, (low * 18).toFloat(), (high * 18).toFloat())
}
