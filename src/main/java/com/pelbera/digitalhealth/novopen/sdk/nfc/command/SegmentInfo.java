/*
 * Asks the PM-store for information on all its segments and parses the answer as a
 * SegmentInfoResponse. TriggerSegmentData then takes the handle and segment id from that response
 * to start the transfer. So this step must come before the trigger. doExecute is its only entry
 * point.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentInfoResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ActionType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;

import java.io.IOException;

/**
 * Asks the PM-store for the information of all its segments (MDC_ACT_SEG_GET_INFO) and reads it.
 */
public class SegmentInfo extends AbstractReadFile<SegmentInfoResponse> {

    /**
     * Invoke id 2, following the MDS GET's invoke id 1.
     */
    private static final int INVOKE_ID = 0x0002;

    public static SegmentInfoResponse doExecute(PHDSession session) throws IOException, ApduException {
        return new SegmentInfo().execute(session);
    }

    /**
     * PM-store handle, the action and its 6-byte argument: the all-segments selection (choice 1,
     * length 2, value 0).
     */
    @Override
    protected ApduRequest<?> getFileRequest(PHDSession session) {
        // The PM-store handle is the fixed 0x0100 here, unlike TriggerSegmentData, which takes it
        // from the segment information.
        final var handle = PartitionNomenclature.PM_STORE.getCode();
        final var action = ActionType.MDC_ACT_SEG_GET_INFO.getCode();
        // With handle 0x0100 and action 0x0C0D, the data reads 01 00 0C 0D 00 06 00 01 00 02 00
        // 00.
        return createDataApduRequest(session, "SEGMENT_INFO", INVOKE_ID, ChoiceType.ROIV_CMIP_CONFIRMED_ACTION,
                ByteArray.of(handle >> 8, handle, action >> 8, action, 0x00, 0x06, 0x00, 0x01, 0x00, 0x02, 0x00, 0x00));
    }

    @Override
    protected SegmentInfoResponse handleResponse(ByteArray phdFileBytes) {
        return new SegmentInfoResponse(phdFileBytes);
    }
}
