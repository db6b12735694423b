package com.talmeria.xlib.ble

import android.os.Handler
import android.os.Looper
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.Config
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.net.http.HttpUtil
import com.microtechmd.blecomm.controller.AidexXController
import com.microtechmd.blecomm.controller.BleController
import com.microtechmd.blecomm.controller.BleControllerInfo
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The SDK's BLE side, made by CGMManager.realInit: scans for transmitters, has the one being
 * paired authorized before it connects (message 1003 on workHandler), and hands the paired one's
 * advertisements to its model.
 */
class AidexBleAdapter private constructor() {
    companion object {
        @JvmField
        var instance: AidexBleAdapter? = null

        fun getInstance(): AidexBleAdapter? = instance

        internal fun create(): AidexBleAdapter = instance ?: AidexBleAdapter().also { instance = it }
    }

    var isConnectState = false
    var connectingDeviceName: String? = null

    /**
     * SystemClock.elapsedRealtime() of the last disconnect.
     */
    var lastDisConnectTime = 0L
    private var onDeviceDiscover: ((BleControllerInfo) -> Unit)? = null

    /**
     * The paired transmitter's scan (periodic) and the discovery scan run apart: the BLE scan ends
     * only when neither runs.
     */
    private val scans = mutableSetOf<Boolean>()

    var workHandler: Handler? = Handler(Looper.getMainLooper()) { message ->
        if (message.what == 1003) {
            TransmitterManager.instance().run { pair ?: default }?.controller?.connect()
        }
        true
    }

    fun setOnDeviceDiscover(listener: ((BleControllerInfo) -> Unit)?) {
        onDeviceDiscover = listener
    }

    fun startBtScan(isPeriodic: Boolean) {
        scans += isPeriodic
        BleController.startScan { onScanDevice(it) }
    }

    fun stopBtScan(isPeriodic: Boolean) {
        scans -= isPeriodic
        if (scans.isEmpty()) BleController.stopScan()
    }

    /**
     * Ends the running scan and starts the next one.
     */
    fun executeStopScan() {
        stopBtScan(false)
        startBtScan(true)
    }

    /**
     * Asks the server whether this serial number and name may be connected.
     */
    fun deviceAuth(deviceSN: String, deviceName: String, callback: OperationCallback) {
        val json = JSONObject().put("deviceSn", deviceSN).put("deviceName", deviceName).toString()
        HttpUtil.postAsync(Config.deviceAuthorizationUrl, json, DeviceAuthCallback(callback))
    }

    private fun onScanDevice(info: BleControllerInfo) {
        onDeviceDiscover?.invoke(info)
        val manager = TransmitterManager.instance()
        val pair = manager.pair
        if (pair != null && pair.entity.deviceSn == info.sn) {
            // The first sighting of the transmitter being paired starts its authorization.
            if (pair.controller == null) {
                pair.controller = AidexXController.getInstance(info)
                pair.observerMessage()
                CGMManager.mainScope.launch {
                    runDeviceAuth(this@AidexBleAdapter, info.sn, info.name, ExecuteConnectCallback(this@AidexBleAdapter, info.name, info.name.split("-")))
                }
            }
        } else {
            manager.default?.takeIf { it.entity.deviceSn == info.sn }?.run {
                if (controller == null) {
                    controller = AidexXController.getInstance(info)
                    observerMessage()
                }
                handleAdvertisement(info.params, info.type)
            }
        }
    }
}
