/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): the controller of one
 * discovered sensor, one per serial number.
 */
package com.microtechmd.blecomm.controller;

import com.microtechmd.blecomm.constant.AidexXOperation;

import java.util.HashMap;
import java.util.Map;

public class AidexXController extends BleControllerProxy {
    private static final Map<String, AidexXController> CONTROLLERS = new HashMap<>();

    public static synchronized AidexXController getInstance(BleControllerInfo info) {
        AidexXController controller = CONTROLLERS.get(info.getSn());
        if (controller == null) {
            controller = new AidexXController();
            controller.sn = info.getSn();
            controller.name = info.getName();
            CONTROLLERS.put(info.getSn(), controller);
        }
        controller.mac = info.getAddress();
        controller.broadcast = info.getParams();
        return controller;
    }

    /** The link to this sensor dropped (it went out of range). */
    public static synchronized void linkLost(String sn) {
        AidexXController controller = CONTROLLERS.get(sn);
        if (controller != null) {
            controller.reply(AidexXOperation.DISCONNECT, false, new byte[0], 3);
        }
    }
}
