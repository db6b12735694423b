/*
 * Passes broadcast histories to getHistoriesFromBroadcast together with the model's current
 * nextEventIndex, and returns its result.
 */
package com.talmeria.xlib.ble.device

import com.microtechmd.blecomm.parser.AidexXHistoryEntity

internal fun TransmitterModel.refreshHistoriesFromBroadcast(
    adHistories: List<AidexXHistoryEntity>
) = getHistoriesFromBroadcast(
    nextEventIndex,
    adHistories
)
