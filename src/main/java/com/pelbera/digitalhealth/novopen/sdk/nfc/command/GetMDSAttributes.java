/*
 * Builds a GET invocation on the MDS and parses the reply as an MDSAttributeResponse. This
 * response is the source of the firmware revision and clock values that NovoPenConfigurationImpl
 * exposes.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.MDSAttributeResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;

/**
 * Gets every attribute of the MDS (handle 0, empty attribute id list) and reads the answer.
 */
public class GetMDSAttributes extends AbstractReadFile<MDSAttributeResponse> {

    /**
     * Invoke id 1, following the configuration report's invoke id 0.
     */
    private static final int INVOKE_ID = 0x0001;

    @Override
    protected ApduRequest<?> getFileRequest(PHDSession session) {
        // Six bytes: MDS handle 00 00, then count 00 00 and length 00 00 of the attribute id list.
        return createDataApduRequest(session, "GET_MDS_ATTRIBUTES", INVOKE_ID, ChoiceType.ROIV_CMIP_GET,
                ByteArray.of(0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
    }

    @Override
    protected MDSAttributeResponse handleResponse(ByteArray phdFileBytes) {
        return new MDSAttributeResponse(phdFileBytes);
    }
}
