package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

/**
 * Answer of a SELECT or UPDATE_BINARY, which carries only the status word.
 */
public class EmptyResponse extends Tag4DataStream {

    public EmptyResponse(ByteArray responseBytes) {
        super(responseBytes);
    }
}
