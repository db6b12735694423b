package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

/**
 * Reads the next segment data event of a transfer. The first is asked for with an empty PHD
 * message, each later one by confirming the one before.
 */
public class Segment extends AbstractReadFile<SegmentResponse> {

    /**
     * sevtsta-manager-confirm, added to the status the agent sent.
     */
    private static final int MANAGER_CONFIRM = 0x0080;

    private final SegmentResponse previous;

    public Segment(SegmentResponse previous) {
        this.previous = previous;
    }

    /**
     * The confirmation echoes the event's invoke id, handle and type, and its segment, entry index,
     * entry count and status as the reply (SegmentDataResult).
     */
    @Override
    protected ApduRequest<?> getFileRequest(PHDSession session) {
        if (previous == null) {
            return ApduRequestBuilder.createUpdateBinaryRequest("SEGMENT", EmptyResponse::new)
                    .setNDEFFile(new NDEFFile(null, session.getNextPhdRequestCount(), ByteArray.of(new byte[0])))
                    .build();
        }
        final var status = previous.getSegmentEventStatus() | MANAGER_CONFIRM;
        return createDataApduRequest(session, "SEGMENT", previous.getInvokeId(), ChoiceType.RORS_CMIP_CONFIRMED_EVENT_REPORT, ByteArray.of(
                previous.getObjHandle() >> 8, previous.getObjHandle(),
                0x00, 0x00, 0x00, 0x00,
                previous.getEventType() >> 8, previous.getEventType(),
                0x00, 0x0C,
                previous.getSegmentId() >> 8, previous.getSegmentId(),
                previous.getSegmentEventEntryIndex() >> 8, previous.getSegmentEventEntryIndex(),
                previous.getEntryIndex() >> 8, previous.getEntryIndex(),
                previous.getSegmentEventEntryCount() >> 8, previous.getSegmentEventEntryCount(),
                previous.getEntriesCount() >> 8, previous.getEntriesCount(),
                status >> 8, status));
    }

    @Override
    protected SegmentResponse handleResponse(ByteArray phdFileBytes) {
        return new SegmentResponse(phdFileBytes);
    }
}
