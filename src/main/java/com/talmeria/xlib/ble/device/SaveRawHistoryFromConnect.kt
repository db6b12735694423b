/*
 * Parses raw histories from a connection packet and saves them when they continue the expected
 * sequence.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.xlib.util.LogUtil
import com.microtechmd.blecomm.parser.AidexXParser

internal suspend fun TransmitterModel.saveRawHistoryFromConnect(data: ByteArray) {
    AidexXParser.getRawHistory(data).also {
        LogUtil.eAiDEX("saveRawHistoryFromConnect: $it")

        if (it.isEmpty()) {
            return
        }
        // For example, with nextFullEventIndex 40, a batch starting at 40 is saved, while one
        // starting at 38 is only logged.
        if (it.first().timeOffset == nextFullEventIndex) {
            LogUtil.eAiDEX("histories.first().timeOffset == nextFullEventIndex ${it.first().timeOffset}")
            saveRawHistory(it)
        } else {
            LogUtil.eAiDEX("histories.first().timeOffset != nextFullEventIndex, ${it.first().timeOffset}, $nextFullEventIndex")
        }
    }
}
