package com.ellelor.HuTang.weitai

import com.facebook.react.bridge.Arguments
import com.talmeria.xlib.ble.device.OnDataChangeListener

/**
 * Forwards glucose data change notifications to the owning [WeitaiModule].
 */
class BridgeDataChangeListener : OnDataChangeListener {
    override fun onDataChange() {
        // The map holds only a fixed text and no readings, so the event just signals a change.
        val params = Arguments.createMap().apply { putString("data_change", "血糖数据更新") }
        WeitaiModule.emitToOwner("CGMWT_DATA_CHANGE", params)
    }
}
