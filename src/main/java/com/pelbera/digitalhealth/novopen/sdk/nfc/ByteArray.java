package com.pelbera.digitalhealth.novopen.sdk.nfc;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Immutable run of bytes. Multi-byte values are read big-endian and unsigned, as IEEE 11073-20601
 * (MDER) writes them.
 */
public class ByteArray implements Serializable {
    public static final long serialVersionUID = 1L;

    private static final String BASE32_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final byte[] bytes;

    private ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteArray of(byte[] bytes) {
        return new ByteArray(bytes.clone());
    }

    /**
     * Each value gives one byte, its low eight bits.
     */
    public static ByteArray of(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return new ByteArray(bytes);
    }

    /**
     * Hex pairs between separators, e.g. of("d2 76 00", " ").
     */
    public static ByteArray of(String hex, String separator) {
        String[] pairs = hex.trim().split(Pattern.quote(separator));
        byte[] bytes = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pairs[i], 16);
        }
        return new ByteArray(bytes);
    }

    public int getLength() {
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public ByteArray copyOfRange(int from) {
        return copyOfRange(from, bytes.length);
    }

    /**
     * Throws when the range runs past the end, so a short message fails instead of reading zeros.
     */
    public ByteArray copyOfRange(int from, int to) {
        Objects.checkFromToIndex(from, to, bytes.length);
        return new ByteArray(Arrays.copyOfRange(bytes, from, to));
    }

    public ByteArray concat(ByteArray other) {
        byte[] joined = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
        System.arraycopy(other.bytes, 0, joined, bytes.length, other.bytes.length);
        return new ByteArray(joined);
    }

    public ByteArray concat(int... values) {
        return concat(of(values));
    }

    /**
     * All bytes as one big-endian number; four bytes fill an int.
     */
    public int asBigEndian() {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public int asUnsignedInt(int index) {
        return bytes[index] & 0xFF;
    }

    public int asUInt16BigEndian(int index) {
        return asUnsignedInt(index) << 8 | asUnsignedInt(index + 1);
    }

    public String toHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public String toAsciiString() {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Each byte is one base-32 digit (0–31), written with the RFC 4648 alphabet.
     */
    public String toBase32() {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(BASE32_DIGITS.charAt(b & 0x1F));
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Arrays.equals(bytes, ((ByteArray) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "ByteArray{" + toHex() + '}';
    }
}
