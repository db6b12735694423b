/*
 * Holds one object decoded from PHDC data: its type, handle, declared attribute count and length,
 * and its list of id/value attributes. fromBytes reads attributesCount attributes from a byte
 * array, each as a 16-bit id, a 16-bit length and that many value bytes. It then builds a lookup
 * map keyed by id and, when a product specification attribute is present, parses it into a
 * ProductSpecification. getAttribute and getLabelAttribute read through that map.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class MdcObject implements Serializable {

	private final MdcPartObj mdcPartObj;

	private final PartitionNomenclature handle;

	private final int attributesCount;

	private final int attributesLength;

	private final List<MdcObjectAttribute> attributes;

	/**
	 * Holds the same attributes as the list, keyed by id for direct lookup.
	 */
	private final Map<MdcPartObj, MdcObjectAttribute> attributesMap;

	/**
	 * Null when no MDC_ATTR_ID_PROD_SPECN attribute was parsed.
	 */
	private final ProductSpecification productSpecification;

	public MdcObject(MdcPartObj mdcPartObj, PartitionNomenclature handle, int attributesCount, int attributesLength, List<MdcObjectAttribute> attributes, Map<MdcPartObj, MdcObjectAttribute> attributesMap, ProductSpecification productSpecification) {
		this.mdcPartObj = mdcPartObj;
		this.handle = handle;
		this.attributesCount = attributesCount;
		this.attributesLength = attributesLength;
		this.attributes = attributes;
		this.attributesMap = attributesMap;
		this.productSpecification = productSpecification;
	}

	/**
	 * When no attribute with that id exists, Optional.get throws NoSuchElementException; this
	 * method never returns null.
	 */
	public ByteArray getAttribute(MdcPartObj attributeType) {
		return Optional.ofNullable(attributesMap.get(attributeType))
				.map(MdcObjectAttribute::getValue)
				.get();
	}

	/**
	 * Passes the attribute value through copyOfRange(2) and decodes the resulting bytes as UTF-8;
	 * a missing id fails the same way as in getAttribute.
	 */
	public String getLabelAttribute(MdcPartObj attributeType) {
		var labelBytes = getAttribute(attributeType).copyOfRange(2)
				.getBytes();

		return new String(labelBytes, StandardCharsets.UTF_8);
	}

	/**
	 * attributesLength is only stored and the loop is driven by attributesCount alone, so a count
	 * of 0 gives an empty list and map and a null product specification.
	 */
	public static MdcObject fromBytes(ByteArray bytes, MdcPartObj mdcPartObj, PartitionNomenclature handle, int attributesCount, int attributesLength) {
		var attributes = new ArrayList<MdcObjectAttribute>(attributesCount);
		var reader = new ByteArrayReader(bytes);

		for (var i = 0; i < attributesCount; i++) {
			var id = MdcPartObj.fromCode(reader.readUInt16());
			var length = reader.readUInt16();
			// Consumes exactly length bytes as the value; for example, a length of 4 takes the
			// next 4 bytes, and the next id is read right after them.
			var value = reader.copyOfRange(length);
			var attribute = MdcObjectAttribute.fromBytes(value, id);
			attributes.add(attribute);
		}

		// Collectors.toMap throws IllegalStateException if two attributes share an id; its result
		// is then copied into a HashMap.
		var attributesMap = new HashMap<>(attributes.stream()
				.collect(Collectors.toMap(MdcObjectAttribute::getId, e -> e)));

		// The product specification is parsed once here, not on each call to
		// getProductSpecification.
		var productSpecification = Optional.ofNullable(attributesMap.get(MdcPartObj.MDC_ATTR_ID_PROD_SPECN))
				.map(attribute -> new ProductSpecification(attribute.getValue()))
				.orElse(null);

		return new MdcObject(mdcPartObj, handle, attributesCount, attributesLength, attributes, attributesMap, productSpecification);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MdcObject mdcObject = (MdcObject) o;
		// Compares all seven fields, with mdcPartObj and handle compared by reference.
		return attributesCount == mdcObject.attributesCount && attributesLength == mdcObject.attributesLength && mdcPartObj == mdcObject.mdcPartObj && handle == mdcObject.handle && Objects.equals(attributes, mdcObject.attributes) && Objects.equals(attributesMap, mdcObject.attributesMap) && Objects.equals(productSpecification, mdcObject.productSpecification);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mdcPartObj, handle, attributesCount, attributesLength, attributes, attributesMap, productSpecification);
	}

	@Override
	public String toString() {
		// Leaves out the lookup map and the product specification.
		return "\n" + "MdcObject{\n" + " mdcPartObj=" + mdcPartObj + '\n' + " handle=" + handle + '\n' + " attributesCount=" + attributesCount + '\n' + " attributesLength=" + attributesLength + '\n' + " attributes=" + attributes + '\n' + '}';
	}

	public List<MdcObjectAttribute> getAttributes() {
		return attributes;
	}

	public int getAttributesCount() {
		return attributesCount;
	}

	public int getAttributesLength() {
		return attributesLength;
	}

	public PartitionNomenclature getHandle() {
		return handle;
	}

	public MdcPartObj getMdcPartObj() {
		return mdcPartObj;
	}

	public ProductSpecification getProductSpecification() {
		return productSpecification;
	}
}
