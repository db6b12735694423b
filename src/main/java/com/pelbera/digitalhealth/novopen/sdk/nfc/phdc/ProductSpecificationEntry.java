/*
 * Holds one product specification entry: its type, its id and its raw value. The value can also be
 * read as ASCII text through ByteArray.toAsciiString.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

import java.io.Serializable;

public class ProductSpecificationEntry implements Serializable {

	private final int entryType;

	private final int entryId;

	private final ByteArray value;

	public ProductSpecificationEntry(int entryType, int entryId, ByteArray value) {
		this.entryType = entryType;
		this.entryId = entryId;
		this.value = value;
	}

	public String getStringValue() {
		return value.toAsciiString();
	}

	@Override
	public String toString() {
		// Calls getStringValue, so the ASCII form of the value appears next to its raw form.
		return '\n' + "ProductSpecificationEntry{" + '\n' + "entryType=" + entryType + '\n' + " entryId=" + entryId + '\n' + " value=" + value + '\n' + " ascii value=" + getStringValue() + '}';
	}

	public int getEntryId() {
		return entryId;
	}

	public int getEntryType() {
		return entryType;
	}

	public ByteArray getValue() {
		return value;
	}
}
