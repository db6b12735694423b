/*
 * Stand-in for the sensor's closed BLE SDK (com.microtechmd.blecomm): reads the payloads that the
 * stand-in sensor (SimulatedSensor) writes. Little-endian records: histories are offset (int),
 * glucose (short), status, quality (bytes); raw histories are offset (int), i1, i2, vc (floats),
 * valid (byte); a start time is epoch milliseconds (long), 0 while the sensor is not started.
 */
package com.microtechmd.blecomm.parser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AidexXParser {
    static final int HISTORY_SIZE = 8;
    static final int RAW_SIZE = 17;

    private AidexXParser() {
    }

    public static List<AidexXHistoryEntity> getHistories(byte[] data) {
        List<AidexXHistoryEntity> list = new ArrayList<>();
        ByteBuffer buffer = wrap(data);
        while (buffer.remaining() >= HISTORY_SIZE) {
            int offset = buffer.getInt();
            int glucose = buffer.getShort();
            int status = buffer.get();
            int quality = buffer.get();
            list.add(new AidexXHistoryEntity(offset, glucose, status, quality, status == 0 ? 1 : 0));
        }
        return list;
    }

    public static List<AidexXRawHistoryEntity> getRawHistory(byte[] data) {
        List<AidexXRawHistoryEntity> list = new ArrayList<>();
        ByteBuffer buffer = wrap(data);
        while (buffer.remaining() >= RAW_SIZE) {
            list.add(new AidexXRawHistoryEntity(buffer.getInt(), buffer.getFloat(), buffer.getFloat(),
                    buffer.getFloat(), buffer.get()));
        }
        return list;
    }

    /** The sensor's start time, or null while it has not been started. */
    public static Date getStartTime(byte[] data) {
        long start = wrap(data).getLong();
        return start == 0 ? null : new Date(start);
    }

    static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data == null ? new byte[0] : data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
