/*
 * Holds a data APDU's choice type and length and compares by both. The int constructor resolves
 * the code through ChoiceType.fromCode, so every unlisted code becomes UNKNOWN.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import java.io.Serializable;
import java.util.Objects;

/**
 * The message choice of a data APDU and the length of what follows it.
 */
public class Choice implements Serializable {

	private final ChoiceType type;

	private final int length;

	/**
	 * Two different unlisted codes with the same length therefore produce equal Choices.
	 */
	public Choice(int typeCode, int length) {
		this(ChoiceType.fromCode(typeCode), length);
	}

	public Choice(ChoiceType type, int length) {
		this.type = type;
		this.length = length;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		var that = (Choice) o;
		return length == that.length && type == that.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, length);
	}

	@Override
	public String toString() {
		return "Choice{type=" + type + ", length=" + length + '}';
	}
}
