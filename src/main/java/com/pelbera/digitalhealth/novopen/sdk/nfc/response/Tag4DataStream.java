package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

/**
 * The data of a Type 4 Tag response, without its status word.
 */
public class Tag4DataStream {

    private final ByteArray responseBytes;

    public Tag4DataStream(ByteArray responseBytes) {
        this.responseBytes = responseBytes;
    }

    public ByteArray getResponseBytes() {
        return responseBytes;
    }
}
