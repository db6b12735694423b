/*
 * Emits a scan failure to the module owner as CGMWT_SCAN_FAILED, carrying the SDK error code and a
 * fixed reason string.
 */
package com.ellelor.HuTang.weitai

import com.facebook.react.bridge.Arguments

internal object NearbyScanFailedEmitter : (Int) -> Unit {
    override fun invoke(code: Int) {
        val map = Arguments.createMap()
        map.putInt("code", code)
        map.putString("reason", "onScanFailed")
        WeitaiModule.emitToOwner("CGMWT_SCAN_FAILED", map)
    }
}
