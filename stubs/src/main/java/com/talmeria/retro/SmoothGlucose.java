/*
 * Stand-in for the vendor's retrospective glucose smoothing (com.talmeria.retro), which is not
 * served: a plain centred moving average over five readings, gaps (NaN) skipped. Each append also
 * revises the last refreshLength() values it smoothed before, as the later readings now reach them.
 */
package com.talmeria.retro;

import java.util.ArrayList;
import java.util.List;

public class SmoothGlucose {
    private static final int REFRESH_LENGTH = 10;
    private static final int HALF_WINDOW = 2;

    private final int capacity;
    private final List<Float> readings = new ArrayList<>();

    /** Keeps at most capacity readings. */
    public SmoothGlucose(int capacity) {
        this.capacity = capacity;
    }

    /** How many already returned values an append may revise. */
    public static int refreshLength() {
        return REFRESH_LENGTH;
    }

    /**
     * Appends the readings (NaN for a gap) and returns the smoothed values of up to refreshLength()
     * earlier readings followed by those of the new ones; a gap stays NaN. The trend is not used.
     */
    public synchronized float[] append(float[] data, float trend) {
        int revised = Math.min(REFRESH_LENGTH, readings.size());
        for (float value : data) {
            readings.add(value);
        }
        while (readings.size() > capacity) {
            readings.remove(0);
            revised = Math.max(0, revised - 1);
        }
        int count = Math.min(readings.size(), revised + data.length);
        float[] result = new float[count];
        int start = readings.size() - count;
        for (int i = 0; i < count; i++) {
            result[i] = smooth(start + i);
        }
        return result;
    }

    private float smooth(int index) {
        if (Float.isNaN(readings.get(index))) {
            return Float.NaN;
        }
        float sum = 0;
        int n = 0;
        for (int i = Math.max(0, index - HALF_WINDOW); i <= Math.min(readings.size() - 1, index + HALF_WINDOW); i++) {
            float value = readings.get(i);
            if (!Float.isNaN(value)) {
                sum += value;
                n++;
            }
        }
        return sum / n;
    }
}
