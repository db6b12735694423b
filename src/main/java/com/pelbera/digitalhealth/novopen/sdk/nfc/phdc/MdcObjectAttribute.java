/*
 * Pairs an attribute id with its raw value bytes. MdcObject.fromBytes builds these after reading
 * each id and length. Two instances are equal when the id references and the values match.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

import java.io.Serializable;
import java.util.Objects;

public class MdcObjectAttribute implements Serializable {

	private final MdcPartObj id;

	private final ByteArray value;

	public MdcObjectAttribute(MdcPartObj id, ByteArray value) {
		this.id = id;
		this.value = value;
	}

	/**
	 * Wraps the given bytes as they are, without further parsing.
	 */
	public static MdcObjectAttribute fromBytes(ByteArray bytes, MdcPartObj id) {
		return new MdcObjectAttribute(id, bytes);
	}

	@Override
	public String toString() {
		// The value is rendered as hex through toHex.
		return "\n  MdcObjectAttribute" + "{id=" + id + ", value=" + value.toHex() + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		var that = (MdcObjectAttribute) o;
		return id == that.id && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, value);
	}

	public MdcPartObj getId() {
		return id;
	}

	public ByteArray getValue() {
		return value;
	}
}
