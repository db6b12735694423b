/*
 * Stand-in for a sensor in BLE range (not the vendor's code): a test puts one in range
 * with its serial number and the glucose history it holds; the stand-in controllers answer
 * discovery, connection, pairing, new sensor, calibration and history reads from it.
 */
package com.microtechmd.blecomm;

import com.microtechmd.blecomm.controller.AidexXController;
import com.microtechmd.blecomm.controller.BleController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatedSensor {
    private static final List<SimulatedSensor> IN_RANGE = new CopyOnWriteArrayList<>();

    public final String sn;
    public final String name;
    public final String mac;
    /** Epoch milliseconds of the sensor's start; 0 until it is started as a new sensor. */
    public long startTime;
    /** Glucose (mg/dL) of each record, the first at timeOffset 1; a value of 0 is a sensor error. */
    public final List<Integer> glucose = new CopyOnWriteArrayList<>();
    public volatile boolean connected;
    private byte[] key;

    private SimulatedSensor(String sn) {
        this.sn = sn;
        this.name = "CGM-" + sn;
        this.mac = String.format("C0:00:00:00:%02X:%02X", (sn.hashCode() >> 8) & 0xff, sn.hashCode() & 0xff);
    }

    /** Puts a sensor with this serial number in range (an already started one: set startTime). */
    public static SimulatedSensor putInRange(String sn) {
        SimulatedSensor sensor = new SimulatedSensor(sn);
        IN_RANGE.add(sensor);
        BleController.discovered(sensor);
        return sensor;
    }

    /** Takes every sensor out of range. */
    public static void clear() {
        IN_RANGE.clear();
    }

    public static List<SimulatedSensor> all() {
        return IN_RANGE;
    }

    public static SimulatedSensor find(String sn) {
        for (SimulatedSensor sensor : IN_RANGE) {
            if (sensor.sn.equals(sn)) {
                return sensor;
            }
        }
        return null;
    }

    /** Goes out of range; a link to it drops. */
    public void leaveRange() {
        IN_RANGE.remove(this);
        if (connected) {
            connected = false;
            AidexXController.linkLost(sn);
        }
    }

    public boolean inRange() {
        return IN_RANGE.contains(this);
    }

    public boolean isPaired() {
        return key != null;
    }

    /** Adds records at the next time offsets; a sensor in range advertises them. */
    public SimulatedSensor record(int... values) {
        for (int value : values) {
            glucose.add(value);
        }
        if (inRange()) {
            BleController.discovered(this);
        }
        return this;
    }

    /** A new key (16 bytes) and the sensor's model code (0x00, a 15-day sensor). */
    public byte[] pair() {
        key = new byte[16];
        new java.util.Random().nextBytes(key);
        byte[] reply = new byte[17];
        System.arraycopy(key, 0, reply, 0, 16);
        return reply;
    }

    public boolean unpair() {
        boolean paired = key != null;
        key = null;
        return paired;
    }

    public boolean start() {
        if (key == null) {
            return false;
        }
        startTime = System.currentTimeMillis();
        glucose.clear();
        return true;
    }

    public boolean calibrate(int value) {
        return value >= 40 && value <= 400;
    }

    public byte[] startTimeBytes() {
        return buffer(8).putLong(startTime).array();
    }

    /** The latest three records. */
    public byte[] advertisement() {
        return histories(Math.max(1, glucose.size() - 2), false);
    }

    /** Up to 10 records (or their raw currents) from timeOffset index on. */
    public byte[] histories(int index, boolean raw) {
        int from = Math.max(index, 1);
        int to = Math.min(glucose.size(), from + 9);
        ByteBuffer buffer = buffer(Math.max(0, to - from + 1) * (raw ? 17 : 8));
        for (int offset = from; offset <= to; offset++) {
            int value = glucose.get(offset - 1);
            if (raw) {
                buffer.putInt(offset).putFloat(value / 10f).putFloat(value / 10f + 0.5f).putFloat(0.6f)
                        .put((byte) (value > 0 ? 1 : 0));
            } else {
                buffer.putInt(offset).putShort((short) value).put((byte) (value > 0 ? 0 : 2)).put((byte) 100);
            }
        }
        return buffer.array();
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
