/*
 * Does one of two steps: reads the bootloader version, or uploads OTA info.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.xlib.ble.AidexBleAdapter
import com.talmeria.xlib.ble.ota.OtaManager

internal suspend fun checkOtaVersionAndReadBootLoader() {
    if (OtaManager.instance().needCheckOtaVersion()) {
        // Does nothing if no adapter instance exists.
        AidexBleAdapter.instance?.readBootLoaderVersion()
    } else {
        OtaManager.instance().uploadOtaInfo()
    }
}
