/*
 * Answers the agent's association request with an AARE and parses the agent's next message as its
 * configuration report. The AARE copies three fields from the request, so the
 * AgentAssociationRequest must come from the preceding Association step. The response is written
 * as an NDEF file of type AARE, and the bytes read back become a ConfirmedEventReport. The
 * configuration-event step that follows replies to this report.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.AgentAssociationRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

/**
 * Accepts the association (AARE) and reads the configuration event report the agent sends next.
 */
public class ConfigEventReport extends AbstractReadFile<ConfirmedEventReport> {

    /**
     * The manager's own system id (EUI-64) in the association response.
     */
    private static final ByteArray MANAGER_SYSTEM_ID = ByteArray.of(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01);

    private final AgentAssociationRequest association;

    private ConfigEventReport(AgentAssociationRequest association) {
        this.association = association;
    }

    public static ConfirmedEventReport doExecute(PHDSession session, AgentAssociationRequest association) throws IOException, ApduException {
        return new ConfigEventReport(association).execute(session);
    }

    /**
     * Result accepted, data protocol 20601 with the agent's protocol version, encoding rules and
     * nomenclature version, sys-type-manager, no options.
     */
    @Override
    protected ApduRequest<?> getFileRequest(PHDSession session) {
        // 0x26 = 38 is the length of what follows the data-proto-id: 4 bytes protocol version, 2
        // encoding rules, 4 nomenclature, 4 functional units, 4 system type (80 00 00 00), 2 + 8
        // system id, 2 config id, 4 data request mode and 4 option list. The fixed 0x26 holds only
        // while the three copied agent fields are 4, 2 and 4 bytes long.
        final var aare = ByteArray.of(0x00, 0x00, 0x50, 0x79, 0x00, 0x26)
                .concat(association.getProtocolVersion())
                .concat(association.getEncodingRules())
                .concat(association.getNomenclatureVersion())
                .concat(0x00, 0x00, 0x00, 0x00, 0x80, 0x00, 0x00, 0x00, 0x00, 0x08)
                .concat(MANAGER_SYSTEM_ID)
                .concat(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
        // The NDEF file wrapper carries the session's next PHD request count alongside the AARE
        // bytes.
        return ApduRequestBuilder.createUpdateBinaryRequest("WRITE_AARE", EmptyResponse::new)
                .setNDEFFile(new NDEFFile(ApduType.AARE, session.getNextPhdRequestCount(), aare))
                .build();
    }

    @Override
    protected ConfirmedEventReport handleResponse(ByteArray phdFileBytes) {
        // The agent's reply is parsed as the configuration report that NovoPenConfigurationImpl
        // later reads counts and units from.
        return new ConfirmedEventReport(phdFileBytes);
    }
}
