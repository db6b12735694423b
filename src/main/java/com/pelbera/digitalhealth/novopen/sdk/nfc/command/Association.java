/*
 * Selects the NDEF file whose id the capability container response supplies, then turns the bytes
 * read from it into an AgentAssociationRequest. doExecute is the entry point. The private
 * constructor keeps the capability response so that getFileRequest can use its file id. Callers
 * must have read the capability container first, because the select depends on its contents.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.AgentAssociationRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.CapabilitiesResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

/**
 * Selects the NDEF file that the capability container names and reads the agent's association
 * request (AARQ) from it.
 */
public class Association extends AbstractReadFile<AgentAssociationRequest> {

    private final CapabilitiesResponse capabilitiesResponse;

    private Association(CapabilitiesResponse capabilitiesResponse) {
        this.capabilitiesResponse = capabilitiesResponse;
    }

    public static AgentAssociationRequest doExecute(PHDSession session, CapabilitiesResponse capabilitiesResponse) throws IOException, ApduException {
        return new Association(capabilitiesResponse).execute(session);
    }

    @Override
    protected ApduRequest<?> getFileRequest(PHDSession session) {
        // In ISO 7816 SELECT, P1 00 selects by file identifier and P2 0C asks for no file control
        // information in the reply. This is why the response is an EmptyResponse.
        return ApduRequestBuilder.createSelectRequest("SELECT_NDEF_FILE", EmptyResponse::new)
                .setParameters(ByteArray.of(0x00, 0x0C))
                .setData(capabilitiesResponse.getNdefFileId())
                .build();
    }

    @Override
    protected AgentAssociationRequest handleResponse(ByteArray phdFileBytes) {
        // The file bytes are handed over whole, and AgentAssociationRequest parses them.
        return new AgentAssociationRequest(phdFileBytes);
    }
}
