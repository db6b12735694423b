/*
 * Starts a segment transfer on the PM-store and parses the agent's answer as a
 * TriggerSegmentDataResponse. The object handle and segment id both come from a
 * SegmentInfoResponse, so SegmentInfo must run first. The request is a confirmed action whose
 * argument is just the 2-byte segment id. The segment events themselves are read afterwards.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentInfoResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.TriggerSegmentDataResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ActionType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;

import java.io.IOException;

/**
 * Starts the transfer of the segment that the segment information names
 * (MDC_ACT_SEG_TRIG_XFER) and reads the agent's answer to it.
 */
public class TriggerSegmentData extends AbstractReadFile<TriggerSegmentDataResponse> {

    /**
     * Invoke id 3, following the segment information request's invoke id 2.
     */
    private static final int INVOKE_ID = 0x0003;

    private final SegmentInfoResponse segmentInfoResponse;

    private TriggerSegmentData(SegmentInfoResponse segmentInfoResponse) {
        this.segmentInfoResponse = segmentInfoResponse;
    }

    public static TriggerSegmentDataResponse doExecute(PHDSession session, SegmentInfoResponse segmentInfoResponse) throws IOException, ApduException {
        return new TriggerSegmentData(segmentInfoResponse).execute(session);
    }

    @Override
    protected ApduRequest<?> getFileRequest(PHDSession session) {
        // Handle taken from the segment information answer rather than fixed, unlike in
        // SegmentInfo.
        final var handle = segmentInfoResponse.getObjectHandle();
        final var action = ActionType.MDC_ACT_SEG_TRIG_XFER.getCode();
        final var segmentId = segmentInfoResponse.getSegmentId();
        // With handle 0x0100, action 0x0C1C and segment 0, the data reads 01 00 0C 1C 00 02 00 00.
        // Here 00 02 is the length of the segment id argument that follows.
        return createDataApduRequest(session, "TRIGGER_SEGMENT_DATA", INVOKE_ID, ChoiceType.ROIV_CMIP_CONFIRMED_ACTION,
                ByteArray.of(handle >> 8, handle, action >> 8, action, 0x00, 0x02, segmentId >> 8, segmentId));
    }

    @Override
    protected TriggerSegmentDataResponse handleResponse(ByteArray phdFileBytes) {
        return new TriggerSegmentDataResponse(phdFileBytes);
    }
}
