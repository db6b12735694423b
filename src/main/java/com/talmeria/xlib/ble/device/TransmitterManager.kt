/*
 * Holds, for the whole process, the model of the paired transmitter (default) and the model of a
 * pairing still in progress (pair). loadTransmitter rebuilds default from the stored pairing and
 * either marks the sensor absent or runs status setup and onTransmitterPaired.
 */
package com.talmeria.xlib.ble.device

import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.onTransmitterPaired
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager

/**
 * Holds the paired transmitter (default) and the one being paired (pair).
 */
class TransmitterManager private constructor() {
    companion object {
        private val manager = TransmitterManager()

        fun instance(): TransmitterManager = manager
    }

    var default: TransmitterModel? = null
        set(value) {
            field = value
            // Each model put here gets CGMManager's current data listener, so a listener set
            // before the model was loaded still hears its data.
            value?.setDataChangeListener(CGMManager.instance().dataChangeListener)
        }

    var pair: TransmitterModel? = null

    /**
     * Starting a pairing replaces any earlier pair model; AidexBleAdapter matches scanned serial
     * numbers against this one.
     */
    fun pair(deviceSn: String): TransmitterModel = TransmitterModel(SensorEntity(deviceSn)).also { pair = it }

    /**
     * Takes the stored pairing as the default transmitter; without one the sensor doesn't exist.
     */
    suspend fun loadTransmitter() {
        val model = TransmitterDAO.getPairedTransmitter(TransmitterDAO.TYPE_INNER)?.let { TransmitterModel(it) }
        // Default is assigned before the null check, so a load without a stored pairing also drops
        // any earlier default.
        default = model
        if (model == null) {
            StatesManager.setState(SensorStatusEntity(SensorStatus.SENSOR_STATUS_NOT_EXIST))
            return
        }
        DeviceInitializationTool.initDeviceStatus(model)
        onTransmitterPaired(model, CGMManager.instance(), model)
    }

    fun clear() {
        default = null
        pair = null
    }
}
