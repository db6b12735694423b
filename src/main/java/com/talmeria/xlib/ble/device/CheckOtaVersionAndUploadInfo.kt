/*
 * Uploads OTA info only when no OTA version check is pending; otherwise it does nothing.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.xlib.ble.ota.OtaManager

internal suspend fun checkOtaVersionAndUploadInfo() {
    if (!OtaManager.instance().needCheckOtaVersion()) {
        OtaManager.instance().uploadOtaInfo()
    }
}
