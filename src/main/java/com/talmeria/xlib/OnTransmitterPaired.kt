/*
 * Acts only when tx reports it is paired: it sets the shared sensor state to normal, with every
 * other field null, and then registers the manager. When tx is not paired, nothing happens.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.device.DeviceModel
import com.talmeria.xlib.entity.SensorStatusEntity
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.state.StatesManager

internal fun onTransmitterPaired(tx:DeviceModel,manager: CGMManager,device:DeviceModel){
    if(tx.isPaired()){
        SensorStatusEntity(
            SensorStatus.SENSOR_STATUS_NORMAL,
            null,
            null,
            null,
            null,
            null
        ).run {
            StatesManager.setState(this)
            manager.register()
            device.getControllerProxy()?.broadcast
        }
    }
}
