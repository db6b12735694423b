package com.pelbera.digitalhealth.novopen.sdk.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.TimeNowProvider;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import nfcpen.SimulatedPen;

@RunWith(RobolectricTestRunner.class)
public class NovoPenSessionTest {
    /** Company 5221, product 1, extension id 0x0A3B2C1D ("FDWLA5"). */
    static final long PEN_ID = 0x001465004A3B2C1DL;
    private static final long NOW = 1_700_000_000_000L;
    private static final TimeNowProvider TIME = () -> NOW;

    private static NovoPenSession tap(SimulatedPen pen) throws Exception {
        NovoPenSession session = NovoPenSession.newSession(IsoDep.get(pen.tag()));
        session.connect();
        return session;
    }

    private static NovoPenNfc read(SimulatedPen pen, NovoPen known, long now) throws Exception {
        NovoPenSession session = tap(pen);
        session.associate(() -> now);
        return session.getDoseLog(known, () -> now);
    }

    @Test
    public void readsAssociationAndWholeDoseLog() throws Exception {
        SimulatedPen pen = new SimulatedPen(PEN_ID, "01.08.01", 100_000);
        for (int i = 0; i < 20; i++) {
            pen.addDose(50_000 + i * 100, 1 + i * 0.5f);
        }
        NovoPenSession session = tap(pen);

        NovoPenNfc associated = session.associate(TIME);
        assertEquals(PEN_ID, associated.getSystemId());
        assertEquals("FDWLA5", associated.getSerialNumber());
        assertEquals(new Date(NOW - 100_000_000L), associated.getLastInternalClockStart());
        assertEquals(800, associated.getNovoPenConfiguration().getStoreCapacityCount());
        assertEquals(20, associated.getNovoPenConfiguration().getStoreUsageCount());
        assertEquals(5472, associated.getNovoPenConfiguration().getUnitOfMeasure());

        // 20 entries come in two segment data events, the first read in two chunks, newest first.
        List<Dose> doses = session.getDoseLog(null, TIME).getDoseLog().getDoses();
        assertEquals(20, doses.size());
        assertEquals(10.5f, doses.get(0).getUnits(), 0);
        assertEquals(new Date(NOW - (100_000 - 51_900) * 1000L), doses.get(0).getDoseTime());
        assertEquals(1f, doses.get(19).getUnits(), 0);
        assertEquals(50_000, doses.get(19).getSecondsSinceInternalClockStart());
        assertEquals(new Date(NOW), doses.get(19).getSynchronizedDate());
    }

    @Test
    public void secondReadAddsOnlyNewDoses() throws Exception {
        SimulatedPen pen = new SimulatedPen(PEN_ID, "01.08.00", 10_000)
                .addDose(1_000, 4).addDose(2_000, 6).addDose(3_000, 8);
        NovoPenNfc first = read(pen, null, NOW);
        assertEquals(3, first.getDoseLog().getSize());

        // Three known doses and four on the pen: the three matches end the read.
        pen.addDose(9_000, 2.5f, Dose.PenStatus.ST_BIG_DOSE.bitFlag, Dose.StatusReporter.MEDICATION_TAKEN_INCORRECTLY.bitFlag);
        NovoPenNfc second = read(pen, first, NOW + 60_000);

        List<Dose> doses = second.getDoseLog().getDoses();
        assertEquals(4, doses.size());
        assertEquals(2.5f, doses.get(0).getUnits(), 0);
        assertTrue(doses.get(0).getPenStatus().contains(Dose.PenStatus.ST_BIG_DOSE));
        assertTrue(doses.get(0).getStatusReporter().contains(Dose.StatusReporter.MEDICATION_TAKEN_INCORRECTLY));
        assertEquals(first.getDoseLog().getDoses(), doses.subList(1, 4));
        assertEquals(doses.subList(0, 1), second.getDoseLog().getLastSynchronizedDoses());

        // A pen that no longer holds the oldest known dose: the read ends at its last entry.
        NovoPenNfc third = read(new SimulatedPen(PEN_ID, "01.08.00", 10_000).addDose(2_000, 6).addDose(3_000, 8)
                .addDose(9_000, 2.5f), first, NOW + 60_000);
        assertEquals(4, third.getDoseLog().getSize());
        assertEquals(first.getDoseLog().getDoses(), third.getDoseLog().getDoses().subList(1, 4));
    }

    @Test
    public void rejectsForeignPenAndUnsupportedFirmware() throws Exception {
        NovoPenSession foreign = tap(new SimulatedPen(0x0011220000400001L, "01.08.01", 10));
        assertEquals(SdkError.Code.NOT_A_NOVO_PEN, assertThrows(SdkError.class, () -> foreign.associate(TIME)).getCode());

        NovoPenSession oldFirmware = tap(new SimulatedPen(PEN_ID, "01.07.00", 10));
        assertEquals(SdkError.Code.UNSUPPORTED_FIRMWARE_VERSION, assertThrows(SdkError.class, () -> oldFirmware.associate(TIME)).getCode());
    }

    @Test
    public void errorEntriesEndTheRead() throws Exception {
        // A lone entry with a dose log error is kept apart from the doses.
        NovoPenNfc inProgress = read(new SimulatedPen(PEN_ID, "01.08.01", 100)
                .addDose(50, 3, Dose.PenStatus.ST_DOSE_IN_PROGRESS.bitFlag, 0), null, NOW);
        assertEquals(0, inProgress.getDoseLog().getSize());
        assertTrue(inProgress.getDoseLogErrorDose().getPenStatus().contains(Dose.PenStatus.ST_DOSE_IN_PROGRESS));

        // A recoverable error ends the read and is timed a second before the last new dose.
        NovoPenNfc recoverable = read(new SimulatedPen(PEN_ID, "01.08.01", 100)
                .addDose(10, 1).addDose(20, 2, Dose.PenStatus.ST_RECOVERABLE_ERR.bitFlag, 0).addDose(30, 3), null, NOW);
        List<Dose> doses = recoverable.getDoseLog().getDoses();
        assertEquals(2, doses.size());
        assertEquals(new Date(doses.get(0).getDoseTime().getTime() - 1000), doses.get(1).getDoseTime());
        assertNull(recoverable.getDoseLogErrorDose());
    }

    @Test
    public void emptyDoseLog() throws Exception {
        assertTrue(new DoseLogParser(new Date(), 0, new Date()).isComplete());
        assertEquals(0, new DoseLogParser(new Date(), 0, new Date()).getDoseLog().getSize());

        NovoPenSession session = tap(new SimulatedPen(PEN_ID, "01.08.01", 100));
        session.associate(TIME);
        assertEquals(SdkError.Code.DOSE_LOG_NOT_AVAILABLE, assertThrows(SdkError.class, () -> session.getDoseLog(null, TIME)).getCode());
    }

    @Test
    public void shortNdefFileHasNoApduChoice() {
        assertNull(new NDEFFile(ByteArray.of(0xD1, 0x03, 0x03, 0x50, 0x48, 0x44, 0x80, 0xE7, 0x00)).getApduChoice());
    }
}
