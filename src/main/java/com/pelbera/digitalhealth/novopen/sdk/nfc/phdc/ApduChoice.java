/*
 * Holds an APDU's type and length and writes them out as four bytes, type code first. Equality is
 * by both fields.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

import java.io.Serializable;
import java.util.Objects;

/**
 * The first four bytes of an APDU: its type and the length of the rest.
 */
public class ApduChoice implements Serializable {

	private final ApduType type;

	private final int length;

	public ApduChoice(ApduType type, int length) {
		this.type = type;
		this.length = length;
	}

	public ByteArray toByteArray() {
		// For example, type AARE with length 0x2C gives E3 00 00 2C.
		return ByteArray.of(type.getCode() >> 8, type.getCode(), length >> 8, length);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		var that = (ApduChoice) o;
		// Both the type and the length must match.
		return length == that.length && type == that.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, length);
	}

	@Override
	public String toString() {
		return "ApduChoice{type=" + type + ", length=" + length + '}';
	}
}
