package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

/**
 * The capability container of a Type 4 Tag: CCLEN (2), mapping version (1), MLe (2), MLc (2), then
 * the NDEF File Control TLV (tag 04, length 06, file id (2), max size (2), read and write access).
 */
public class CapabilitiesResponse extends Tag4DataStream {

    public CapabilitiesResponse(ByteArray responseBytes) {
        super(responseBytes);
    }

    public ByteArray getNdefFileId() {
        return getResponseBytes().copyOfRange(9, 11);
    }
}
