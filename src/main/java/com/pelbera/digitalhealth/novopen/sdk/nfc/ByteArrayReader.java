/*
 * Walks a ByteArray with a cursor, so fields must be read in the order they are laid out. Each
 * read copies the next bytes from the current position and then moves the cursor by that count.
 * The integer reads take 2 or 4 bytes and combine them with asBigEndian.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

/**
 * Reads a ByteArray front to back; every read moves past what it read.
 */
public class ByteArrayReader {
    private final ByteArray byteArray;
    /**
     * Index of the next unread byte. It starts at the given offset and only grows.
     */
    private int position;

    public ByteArrayReader(ByteArray byteArray) {
        this(byteArray, 0);
    }

    public ByteArrayReader(ByteArray byteArray, int offset) {
        this.byteArray = byteArray;
        this.position = offset;
    }

    public int readUInt16() {
        return copyOfRange(2).asBigEndian();
    }

    public int readUInt32() {
        return copyOfRange(4).asBigEndian();
    }

    /**
     * The cursor advances by length after the copy. For example, at position 4, copyOfRange(2)
     * takes bytes 4 and 5 and leaves the position at 6.
     */
    public ByteArray copyOfRange(int length) {
        ByteArray part = byteArray.copyOfRange(position, position + length);
        position += length;
        return part;
    }

    /**
     * Everything left.
     */
    public ByteArray copyOfRange() {
        // When the position already equals the length, this asks for zero bytes.
        return copyOfRange(byteArray.getLength() - position);
    }

    /**
     * Uses >= rather than == so that a cursor moved past the end also counts as the end.
     */
    public boolean isEndOfFile() {
        return position >= byteArray.getLength();
    }
}
