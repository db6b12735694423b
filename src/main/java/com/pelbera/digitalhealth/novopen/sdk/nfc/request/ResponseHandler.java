package com.pelbera.digitalhealth.novopen.sdk.nfc.request;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;

/**
 * Turns the data of a successful response (status word removed) into its response type.
 *
 * @param <T> The response type for the request
 */
public interface ResponseHandler<T extends Tag4DataStream> {
    T handle(ByteArray responseBytes);
}
