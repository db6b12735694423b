/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): a sensor's operations over
 * the link. The stand-in sensor (SimulatedSensor) answers each one with a BleMessage; a sensor that
 * is not connected answers with failure and resCode 3.
 */
package com.microtechmd.blecomm.controller;

import com.microtechmd.blecomm.SimulatedSensor;
import com.microtechmd.blecomm.constant.AidexXOperation;

public class BleControllerProxy extends BleController {
    protected byte[] broadcast;

    /** The payload of the latest advertisement seen from this sensor. */
    public byte[] getBroadcast() {
        return broadcast;
    }

    public void pair() {
        SimulatedSensor sensor = connected();
        reply(AidexXOperation.PAIR, sensor != null, sensor == null ? new byte[0] : sensor.pair(), code(sensor));
    }

    public void unpair() {
        SimulatedSensor sensor = connected();
        boolean ok = sensor != null && sensor.unpair();
        reply(AidexXOperation.UNPAIR, ok, new byte[0], sensor == null ? 3 : ok ? 1 : 2);
    }

    public void deleteBond() {
        SimulatedSensor sensor = connected();
        if (sensor != null) {
            sensor.unpair();
        }
        reply(AidexXOperation.DELETE_BOND, sensor != null, new byte[0], code(sensor));
    }

    public void newSensor() {
        SimulatedSensor sensor = connected();
        boolean ok = sensor != null && sensor.start();
        reply(AidexXOperation.NEW_SENSOR, ok, new byte[0], sensor == null ? 3 : ok ? 1 : 2);
    }

    public void getStartTime() {
        SimulatedSensor sensor = connected();
        reply(AidexXOperation.GET_START_TIME, sensor != null,
                sensor == null ? new byte[0] : sensor.startTimeBytes(), code(sensor));
    }

    /** The sensor takes a reference glucose of 40 to 400 mg/dL (resCode 1) and refuses others (2). */
    public void setCalibration(int glucose, int timeOffset) {
        SimulatedSensor sensor = connected();
        reply(AidexXOperation.SET_CALIBRATION, sensor != null, new byte[0],
                sensor == null ? 3 : sensor.calibrate(glucose) ? 1 : 2);
    }

    /** Up to 10 records from timeOffset index on; none once the sensor holds no more. */
    public void getHistories(int index) {
        SimulatedSensor sensor = connected();
        reply(AidexXOperation.GET_HISTORIES, sensor != null,
                sensor == null ? new byte[0] : sensor.histories(index, false), code(sensor));
    }

    public void getRawHistories(int index) {
        SimulatedSensor sensor = connected();
        reply(AidexXOperation.GET_HISTORIES_RAW, sensor != null,
                sensor == null ? new byte[0] : sensor.histories(index, true), code(sensor));
    }

    private SimulatedSensor connected() {
        SimulatedSensor sensor = SimulatedSensor.find(sn);
        return sensor != null && sensor.connected ? sensor : null;
    }

    private static int code(SimulatedSensor sensor) {
        return sensor == null ? 3 : 1;
    }
}
