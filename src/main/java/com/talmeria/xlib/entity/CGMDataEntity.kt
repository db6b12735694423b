package com.talmeria.xlib.entity

/**
 * Stored history of a time range: historyList holds records the smoothing no longer revises,
 * bufferList the latest ones it still may.
 */
class CGMDataEntity {
    var historyList: List<CGMHistoryEntity>? = null
    var bufferList: List<CGMHistoryEntity>? = null
}
