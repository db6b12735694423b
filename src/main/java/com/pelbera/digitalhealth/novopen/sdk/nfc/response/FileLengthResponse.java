package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

/**
 * NLEN: the length of the NDEF message that follows it in the NDEF file.
 */
public class FileLengthResponse extends Tag4DataStream {

    public FileLengthResponse(ByteArray responseBytes) {
        super(responseBytes);
    }

    public int getFileLength() {
        return getResponseBytes().asUInt16BigEndian(0);
    }
}
