package com.pelbera.digitalhealth.novopen.sdk;

/**
 * How many of a pen's newest doses are kept.
 */
public class DoseLogSize {

    private final int size;

    public DoseLogSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
