/*
 * Runs the NFC exchange with a pen over an IsoDep link through PHDSession. associate selects the
 * application, reads capabilities, performs the association and event-report steps, and decodes
 * the system id and configuration. It refuses pens whose id or firmware revision fails its checks.
 * getDoseLog re-associates unless the last association is under 300 ms old by the session timer,
 * then reads the dose-log segment chunk by chunk into a DoseLogParser seeded with the caller's
 * known doses. The session keeps the latest pen object and the association time between calls.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import android.nfc.tech.IsoDep;
import android.os.SystemClock;

import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.TimeNowProvider;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.MDSAttributeResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentInfoResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.TriggerSegmentDataResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.AgentAssociationRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.CapabilitiesResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class NovoPenSession {
    private static final String TAG = "NovoPenSession";
    /**
     * How long, in elapsed-time milliseconds, an association counts as current for getDoseLog.
     */
    private static final long TIMEOUT_IN_MILLIS = 300;
    /**
     * Compared as exact strings with the configuration's software revision; any other revision
     * fails association.
     */
    private static final List<String> SUPPORTED_FIRMWARE_VERSIONS = Collections.unmodifiableList(
            Arrays.asList(
                    "01.08.00",
                    "01.08.01"
            )
    );

    final PHDSession phdSession;
    static final String APP_ID = "d2 76 00 00 85 01 01";
    private final SessionTimer sessionTimer;
    private NovoPenNfc novoPenNfc;
    private long associationTime = 0;

    NovoPenSession(PHDSession phdSession) {
        // The default timer reads SystemClock.elapsedRealtime, the time since boot, which
        // wall-clock changes don't move.
        this(phdSession, () -> SystemClock.elapsedRealtime());
    }

    NovoPenSession(PHDSession phdSession, SessionTimer sessionTimer) {
        this.phdSession = phdSession;
        this.novoPenNfc = null;
        this.sessionTimer = sessionTimer;
    }

    public NovoPenNfc associate(TimeNowProvider now) throws IOException, ApduException {
        // The calls below run in a fixed order. The association request is built from the
        // capabilities just read, and the event report from the association request.
        phdSession.appSelect(APP_ID);

        phdSession.selectCapabilityContainer();

        CapabilitiesResponse capabilitiesResponse = phdSession.readCapabilities();

        AgentAssociationRequest agentAssociationRequest = phdSession.agentAssociationRequest(capabilitiesResponse);

        novoPenNfc = NovoPenNfc.fromByteArray(agentAssociationRequest.getSystemIdBytes());

        if (!novoPenNfc.isNovoPenSystemId()) {
            throw new SdkError("SystemId not a valid novopen systemId", SdkError.Code.NOT_A_NOVO_PEN);
        }

        ConfirmedEventReport confirmedEventReport = phdSession.confirmedEventReport(agentAssociationRequest);

        MDSAttributeResponse mdsAttributeResponse = phdSession.getMDSAttributes();

        phdSession.confirmEventReport();

        // Taken from the session timer rather than wall-clock time, so isAssociated can compare it
        // with later timer readings.
        associationTime = sessionTimer.getElapsedRealtime();

        NovoPenConfigurationImpl novoPenConfiguration = new NovoPenConfigurationImpl(confirmedEventReport, mdsAttributeResponse);

        if (!SUPPORTED_FIRMWARE_VERSIONS.contains(novoPenConfiguration.getSoftwareRevision())) {
            throw new SdkError(String.format("Firmware version %s is not supported", novoPenConfiguration.getSoftwareRevision()), SdkError.Code.UNSUPPORTED_FIRMWARE_VERSION);
        }

        // The pen clock counts seconds since its start
        Date lastInternalClockStart = new Date(now.getCurrentUtcMillis() - novoPenConfiguration.getRtc() * 1000L);

        // The clock start passed here is the current time minus the pen's clock count. At
        // 1,000,000 ms with an rtc of 600 s it is 400,000 ms, and the 1000L literal keeps the
        // product in long arithmetic.
        novoPenNfc = novoPenNfc.setNovoPenConfiguration(novoPenConfiguration, lastInternalClockStart);

        return novoPenNfc;
    }

    private boolean isAssociated() {
        // Both readings come from the same session timer; associationTime stays 0 until associate
        // has run.
        long timePassed = sessionTimer.getElapsedRealtime() - associationTime;

        return novoPenNfc != null && timePassed < TIMEOUT_IN_MILLIS;
    }

    public NovoPenNfc getDoseLog(NovoPen currentNovoPen, TimeNowProvider now) throws IOException, ApduException {
        if (!isAssociated()) {
            associate(now);
        }

        // With no earlier pen object, the parser gets an empty known list and treats every read
        // entry as new.
        List<Dose> currentDoses = Optional.ofNullable(currentNovoPen)
                .map(novoPen -> novoPen.getDoseLog().getDoses())
                .orElse(new ArrayList<>());

        SegmentInfoResponse segmentInfoResponse = phdSession.getSegmentInfoResponse();

        // The parser gets the pen's clock start and the current time, which it hands to
        // DoseEntry.fromByteArray for each 12-byte entry. It also gets the used-entry count, which
        // bounds parsing.
        DoseLogParser doseLogParser = new DoseLogParser(novoPenNfc.getLastInternalClockStart(), segmentInfoResponse.getSegmentUsageCount(), currentDoses, new Date(now.getCurrentUtcMillis()));

        TriggerSegmentDataResponse triggerSegmentDataResponse = phdSession.getTriggerSegmentDataResponse(segmentInfoResponse);

        // Any status other than SUCCESS aborts before any segment data is read.
        if (triggerSegmentDataResponse.getStatus() != TriggerSegmentDataResponse.Status.SUCCESS) {
            throw new SdkError("Invalid status from trig segment data response. Status: " + triggerSegmentDataResponse.getStatus(), SdkError.Code.DOSE_LOG_NOT_AVAILABLE);
        }

        SegmentResponse segmentResponse = null;

        while (!doseLogParser.isComplete()) {
            // Each request passes the previous response, null on the first pass. The loop runs
            // until the parser stops, so a parser that finishes early leaves the rest of the
            // segment unread.
            segmentResponse = phdSession.getSegmentResponse(segmentResponse);

            doseLogParser.withDoseEntryData(segmentResponse.getSegmentData());
        }

        // Not null here, since the loop only exits once the parser is complete.
        DoseLogNfc doseLog = doseLogParser.getDoseLog();

        // Puts the log and the error entry on a new pen object, which the session keeps and also
        // returns.
        novoPenNfc = novoPenNfc
                .setDoseLog(doseLog)
                .setDoseLogErrorDose(doseLogParser.getDoseLogErrorDose());

        return novoPenNfc;
    }

    public void connect() throws IOException {
        // Connects only when the link is not already up; close likewise acts only on an open link.
        if (!phdSession.getIsoDep().isConnected()) {
            phdSession.getIsoDep().connect();
        }
    }

    public void close() throws IOException {
        if (phdSession.getIsoDep().isConnected()) {
            phdSession.getIsoDep().close();
        }
    }

    public static NovoPenSession newSession(IsoDep isoDep) {
        // Wraps the IsoDep in a new PHDSession and uses the default SystemClock timer.
        return new NovoPenSession(new PHDSession(isoDep));
    }

}
