/*
 * Saves parsed brief histories from a connection packet.
 */
package com.talmeria.xlib.ble.device

import com.microtechmd.blecomm.parser.AidexXParser

internal suspend fun TransmitterModel.saveBriefHistoryFromConnect(data: ByteArray) {
    AidexXParser.getHistories(data)?.also {
        if (it.isNullOrEmpty()) {
            return
        }
        // The batch is saved only when it starts at nextEventIndex; otherwise every entry is
        // dropped.
        if (it.first().timeOffset == nextEventIndex) {
            saveBriefHistory(it)
        }
    }
}
