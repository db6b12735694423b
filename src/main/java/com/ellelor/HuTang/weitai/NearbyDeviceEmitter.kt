/*
 * Turns each nearby-scan payload into a React Native map and emits it to the current module owner
 * as CGMWT_DEVICE_DISCOVERED.
 */
package com.ellelor.HuTang.weitai

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

internal object NearbyDeviceEmitter : (WeitaiNearbyScanner.WritablePayload) -> Unit {
    override fun invoke(d: WeitaiNearbyScanner.WritablePayload) {
        WeitaiModule.emitToOwner("CGMWT_DEVICE_DISCOVERED", d.toWritableMap())
    }
}

/** The map a nearby device is sent to JS as. */
internal fun WeitaiNearbyScanner.WritablePayload.toWritableMap(): WritableMap {
    val map = Arguments.createMap()
    map.putString("sn", sn)
    map.putInt("rssi", rssi)
    // deviceType is written as 2 for every payload this function maps.
    map.putInt("deviceType", 2)
    // Copying the property into a local lets the null check smart-cast it, and a missing name is
    // sent as an explicit null so the key is always present.
    val name = deviceName
    if (name != null) {
        map.putString("deviceName", name)
    } else {
        map.putNull("deviceName")
    }
    val mac = this.mac
    if (mac != null) {
        map.putString("mac", mac)
    } else {
        map.putNull("mac")
    }
    // These two keys are always null, which keeps the same set of keys in every emitted map.
    map.putNull("isBleNativePaired")
    map.putNull("isProductionExpire")
    return map
}
