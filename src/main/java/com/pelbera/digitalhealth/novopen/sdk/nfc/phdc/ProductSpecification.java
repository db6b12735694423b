/*
 * Parses a product specification attribute value: a 16-bit entry count, a 16-bit length, then for
 * each entry a 16-bit type, a 16-bit id, a 16-bit value length and that many bytes. The original
 * bytes are kept alongside the parsed entries, and entries are looked up by their position in the
 * list.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductSpecification implements Serializable {

	private final ByteArray productSpec;

	private final int productSpecCount;

	private final int productSpecLength;

	private final List<ProductSpecificationEntry> productSpecEntries;

	public ProductSpecification(ByteArray productSpec) {
		this.productSpec = productSpec;

		var reader = new ByteArrayReader(productSpec);
		productSpecCount = reader.readUInt16();
		productSpecLength = reader.readUInt16();
		productSpecEntries = new ArrayList<>(productSpecLength);

		// The loop runs productSpecCount times; productSpecLength is stored but never compared
		// with the bytes actually consumed.
		for (var i = 0; i < productSpecCount; i++) {
			var entryType = reader.readUInt16();
			var entryId = reader.readUInt16();
			var valueLen = reader.readUInt16();
			// Takes exactly valueLen bytes, so the next entry's type is read right after this
			// value.
			var value = reader.copyOfRange(valueLen);
			var entry = new ProductSpecificationEntry(entryType, entryId, value);
			productSpecEntries.add(entry);
		}
	}

	/**
	 * Returns null for an index below 0 or at or past the entry count; for example, index 3 with
	 * three entries gives null.
	 */
	public String getStringValue(int entryIndex) {
		return entryIndex > -1 && entryIndex < productSpecEntries.size() ? productSpecEntries.get(entryIndex)
				.getStringValue() : null;
	}

	/**
	 * Reads the entry at position 3, the fourth one, so it returns null when fewer than four
	 * entries were parsed.
	 */
	public String getSoftwareRevision() {
		return getStringValue(3);
	}

	@Override
	public String toString() {
		return '\n' + "ProductSpecification{" + '\n' + "productSpec=" + productSpec + '\n' + " productSpecCount=" + productSpecCount + '\n' + " productSpecLength=" + productSpecLength + '\n' + " productSpecEntries=" + productSpecEntries + '}';
	}

	public ByteArray getProductSpec() {
		return productSpec;
	}

	public int getProductSpecCount() {
		return productSpecCount;
	}

	public List<ProductSpecificationEntry> getProductSpecEntries() {
		return productSpecEntries;
	}

	public int getProductSpecLength() {
		return productSpecLength;
	}
}
