/*
 * Wraps an IsoDep connection for a personal health device exchange. The select and read methods
 * send fixed or freshly built APDU requests directly, while the association, event report and
 * segment methods hand this session to command classes that run the exchange. The session also
 * keeps a message counter shared with those commands. Either start or an agent response carrying
 * counter 0 initializes it. getNextPhdRequestCount then moves it to an odd value for each outgoing
 * request, and setMessageCountFromAgentResponse accepts only the following even value from the
 * agent, wrapping to 0 after 0x0F.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.request;

import android.nfc.tech.IsoDep;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.Association;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.ConfigEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.ConfirmEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.GetMDSAttributes;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.Segment;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.SegmentInfo;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.TriggerSegmentData;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.MDSAttributeResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentInfoResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.TriggerSegmentDataResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.AgentAssociationRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.CapabilitiesResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

/**
 * Represents an NFC session with the PHD device allowing for sending of APDU commands using ApduRequest class.
 */
public class PHDSession {

    /**
     * OR-ed into every counter returned by getNextPhdRequestCount, so the upper nibble of a
     * request header is 8.
     */
    static final int LINK_CONTROL_CONNECTED = 0x80;
    static final int MAX_COUNT = 0x0F;
    private final IsoDep isoDep;
    /**
     * -1 means no counter yet, and getNextPhdRequestCount refuses to run in this state.
     */
    private int messageCount = -1;

    public PHDSession(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    public void setMessageCountFromAgentResponse(int phdHeader) {
        // Together with the nibble check below, only headers 0x80 to 0x8F get through; negative
        // values fail the nibble check.
        if (phdHeader > 0x8F) {
            throw new IllegalArgumentException("Message count from response invalid: " + phdHeader);
        }
        int linkControlFromResponse = (phdHeader >> 4);
        if (linkControlFromResponse != 0x08) {
            throw new IllegalArgumentException("Unexpected link control: " + linkControlFromResponse);
        }
        int counterFromResponse = (phdHeader & 0x0F);
        // Agent responses must carry an even counter, because requests from getNextPhdRequestCount
        // always take odd ones.
        if ((phdHeader & 0x01) != 0) {
            throw new IllegalStateException("Current session not in response state. Current message count: " + this.messageCount);
        }
        // The response must carry the counter just after the last request. After request counter
        // 3, header 0x84 is accepted and the count becomes 4. After 0x0F the expected value wraps
        // to 0, and from the uninitialized -1 only counter 0 (header 0x80) is accepted.
        int expectedPreviousRequest = this.messageCount == MAX_COUNT ? 0 : this.messageCount + 1;
        if (expectedPreviousRequest != counterFromResponse) {
            throw new IllegalStateException("Current session not in response state message count: " + phdHeader);
        }
        this.messageCount = expectedPreviousRequest;
    }

    /**
     * Calculate and increment the current message count internal state
     *
     * @return the next message count
     */
    public int getNextPhdRequestCount() {
        if (messageCount == -1) {
            throw new IllegalStateException("Message count not initialized by agent");
        } else if ((messageCount & 1) == 1) {
            throw new IllegalStateException("Message count not in request state");
        }

        // From count 4 this stores 5 and returns 0x85.
        messageCount = messageCount + 1;
        return messageCount | LINK_CONTROL_CONNECTED;
    }

    public EmptyResponse appSelect(String appName) throws IOException, ApduException {
        // This select carries parameters 0x04 0x00 in place of the default zeros and expects a
        // response length of 0.
        return ApduRequestBuilder.createSelectRequest("APP_SELECT", EmptyResponse::new)
                                 .setParameters(ByteArray.of(0x04, 0x00))
                                 .setData(ByteArray.of(appName, " "))
                                 .setExpectedResponseLength(0)
                                 .build()
                                 .execute(isoDep);
    }

    public EmptyResponse selectCapabilityContainer() throws IOException, ApduException {
        return ApduRequest.SELECT_CAPABILITY_CONTAINER.execute(isoDep);
    }

    public CapabilitiesResponse readCapabilities() throws IOException, ApduException {
        return ApduRequest.READ_CAPABILITIES.execute(isoDep);
    }

    public AgentAssociationRequest agentAssociationRequest(CapabilitiesResponse capabilitiesResponse) throws IOException, ApduException {
        return Association.doExecute(this, capabilitiesResponse);
    }

    public ConfirmedEventReport confirmedEventReport(AgentAssociationRequest association) throws IOException, ApduException {
        return ConfigEventReport.doExecute(this, association);
    }

    public MDSAttributeResponse getMDSAttributes() throws IOException, ApduException {
        return new GetMDSAttributes().execute(this);
    }

    public void confirmEventReport() throws IOException, ApduException {
        ConfirmEventReport.doExecute(this);
    }

    public SegmentInfoResponse getSegmentInfoResponse() throws IOException, ApduException {
        return SegmentInfo.doExecute(this);
    }

    public TriggerSegmentDataResponse getTriggerSegmentDataResponse(
            SegmentInfoResponse segmentInfoResponse
    ) throws IOException, ApduException {
        return TriggerSegmentData.doExecute(this, segmentInfoResponse);
    }

    public SegmentResponse getSegmentResponse(
            SegmentResponse response
    ) throws IOException, ApduException {
        return new Segment(response).execute(this);
    }

    public IsoDep getIsoDep() {
        return isoDep;
    }

    /**
     * Resets the counter to 0 so getNextPhdRequestCount can run without a prior agent header; the
     * next request then uses 0x81.
     */
    public void start() {
        messageCount = 0;
    }

}
