package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;

import java.io.IOException;

/**
 * Accepts the agent's configuration (config-report-rsp, accepted-config) and reads the agent's
 * answer, an empty PHD message.
 */
public class ConfirmEventReport extends AbstractReadFile<NDEFFile> {

    /**
     * The pen's configuration report is its first invocation (invoke id 0), under its extended
     * configuration id 0x4000.
     */
    private static final int INVOKE_ID = 0x0000;
    private static final int CONFIG_REPORT_ID = 0x4000;
    private static final int MDC_NOTI_CONFIG = 0x0D1C;

    public static NDEFFile doExecute(PHDSession session) throws IOException, ApduException {
        return new ConfirmEventReport().execute(session);
    }

    /**
     * MDS handle, current time 0, the event type and the 4-byte reply: report id and result 0.
     */
    @Override
    protected ApduRequest<?> getFileRequest(PHDSession session) {
        return createDataApduRequest(session, "CONFIRM_EVENT_REPORT", INVOKE_ID, ChoiceType.RORS_CMIP_CONFIRMED_EVENT_REPORT,
                ByteArray.of(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, MDC_NOTI_CONFIG >> 8, MDC_NOTI_CONFIG, 0x00, 0x04,
                        CONFIG_REPORT_ID >> 8, CONFIG_REPORT_ID, 0x00, 0x00));
    }

    @Override
    protected NDEFFile handleResponse(ByteArray phdFileBytes) {
        return new NDEFFile(phdFileBytes);
    }
}
