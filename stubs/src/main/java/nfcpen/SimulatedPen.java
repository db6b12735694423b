/*
 * Simulates, for tests, an insulin pen held to the phone. tag() registers a mock Tag in a weakly
 * keyed map, and heldTo lets ShadowPenIsoDep send that tag's APDUs to transceive. transceive
 * handles SELECT, READ BINARY and UPDATE BINARY. Selecting the application starts a fresh session,
 * and the NDEF file then holds the agent's association request. A write at offset 0 with a
 * non-zero length prefix counts as a whole manager message. That message is replaced by the
 * agent's reply, which the phone reads back. The reply comes from answer, which keeps invoke ids
 * and the segment transfer position between rounds.
 */
package nfcpen;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for an insulin pen held to the phone (a device, not rebuilt): an NFC Forum Type 4 Tag
 * whose NDEF file carries IEEE 11073-20601 messages in "PHD" records, as a personal health device
 * agent. It holds a system id, a firmware revision, a clock (seconds since its start) and the doses
 * a test gives it, and answers the manager's association, configuration, MDS attributes, segment
 * information, transfer trigger and segment data confirmations. Dose entries are 12 bytes: seconds
 * since clock start, units as a 32-bit FLOAT (exponent -1), pen status and status reporter flags.
 */
public class SimulatedPen {

    private static final Map<Tag, SimulatedPen> HELD = Collections.synchronizedMap(new WeakHashMap<>());
    private static final byte[] APPLICATION_ID = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final byte[] CC_FILE_ID = {(byte) 0xE1, 0x03};
    private static final byte[] NDEF_FILE_ID = {(byte) 0xE1, 0x04};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    /** Entries per segment data event: as many as fit a short NDEF record (payload up to 255). */
    private static final int ENTRIES_PER_EVENT = 18;
    private static final int STORE_CAPACITY = 800;
    private static final int PM_STORE_HANDLE = 0x0100;

    private final byte[] systemId;
    private final String firmware;
    private final List<byte[]> doses = new ArrayList<>();
    private int clock;

    private byte[] cc;
    private byte[] ndef = new byte[2];
    private byte[] selected;
    private int agentInvokeId;
    private int transferPosition = -1;

    public SimulatedPen(long systemId, String firmware, int clock) {
        this.systemId = new Out().u32((int) (systemId >> 32)).u32((int) systemId).toByteArray();
        this.firmware = firmware;
        this.clock = clock;
        this.cc = new Out().u16(15).u8(0x20).u16(0xFF).u16(0xFF)
                .u8(0x04).u8(0x06).add(NDEF_FILE_ID).u16(0x0400).u8(0x00).u8(0x00).toByteArray();
    }

    /**
     * A Tag (NFC-A, ISO-DEP) whose IsoDep talks to this pen.
     */
    public Tag tag() {
        Tag tag = Tag.createMockTag(Arrays.copyOfRange(systemId, 1, 8),
                new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP}, new Bundle[]{new Bundle(), new Bundle()}, 0L);
        HELD.put(tag, this);
        return tag;
    }

    static SimulatedPen heldTo(Tag tag) {
        return tag == null ? null : HELD.get(tag);
    }

    /**
     * Logs a dose taken at the given second of the pen's clock; later doses are newer.
     */
    public SimulatedPen addDose(int secondsSinceClockStart, float units, int penStatus, int statusReporter) {
        doses.add(new Out().u32(secondsSinceClockStart).u32(0xFF000000 | Math.round(units * 10) & 0xFFFFFF)
                .u16(penStatus).u16(statusReporter).toByteArray());
        return this;
    }

    public SimulatedPen addDose(int secondsSinceClockStart, float units) {
        return addDose(secondsSinceClockStart, units, 0, 0);
    }

    public void setClock(int seconds) {
        clock = seconds;
    }

    byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p1p2 = u16(apdu, 2);
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        switch (ins) {
            case 0xA4:
                if (p1p2 == 0x0400 && Arrays.equals(data, APPLICATION_ID)) {
                    selected = null;
                    agentInvokeId = 0;
                    transferPosition = -1;
                    ndef = withLength(phd(0x00, associationRequest()));
                    return OK;
                }
                selected = Arrays.equals(data, CC_FILE_ID) ? cc : Arrays.equals(data, NDEF_FILE_ID) ? ndef : null;
                return selected != null ? OK : NOT_FOUND;
            case 0xB0: {
                int length = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
                byte[] read = Arrays.copyOfRange(selected, p1p2, Math.min(p1p2 + length, selected.length));
                return new Out().add(read).add(OK).toByteArray();
            }
            case 0xD6:
                // UPDATE BINARY always writes the NDEF file, whatever file is selected, unlike a
                // real Type 4 Tag, which writes the selected file. Writing past the end here grows
                // the file instead of failing.
                if (p1p2 + data.length > ndef.length) {
                    ndef = Arrays.copyOf(ndef, p1p2 + data.length);
                }
                System.arraycopy(data, 0, ndef, p1p2, data.length);
                int messageLength = u16(ndef, 0);
                if (p1p2 == 0 && messageLength > 0) {
                    ndef = withLength(answer(Arrays.copyOfRange(ndef, 2, 2 + messageLength)));
                }
                selected = ndef;
                return OK;
            default:
                return new byte[]{0x6D, 0x00};
        }
    }

    /**
     * The agent's next message for the manager's one; its PHD header counts one on from the
     * manager's.
     */
    private byte[] answer(byte[] message) {
        int header = 0x80 | ((message[6] & 0x0F) + 1) & 0x0F;
        if (message.length <= 7) {
            return transferPosition >= 0 ? segmentDataEvent(header) : phd(header, new byte[0]);
        }
        byte[] apdu = Arrays.copyOfRange(message, 7, message.length);
        if (u16(apdu, 0) == 0xE300) {
            return configurationReport(header);
        }
        int invokeId = u16(apdu, 6);
        switch (u16(apdu, 8)) {
            case 0x0103:
                return mdsAttributes(header, invokeId);
            case 0x0107:
                return u16(apdu, 14) == 0x0C0D ? segmentInfo(header, invokeId) : triggerSegmentData(header, invokeId);
            case 0x0201:
                if (u16(apdu, 18) == 0x0D21) {
                    transferPosition += u16(apdu, 30);
                    if (transferPosition < doses.size()) {
                        return segmentDataEvent(header);
                    }
                    transferPosition = -1;
                }
                return phd(header, new byte[0]);
            default:
                return phd(header, new byte[0]);
        }
    }

    private byte[] associationRequest() {
        Out body = new Out().u32(0x80000000).u16(1).u16(42).u16(0x5079).u16(38)
                .u32(0x80000000).u16(0x8000).u32(0x80000000).u32(0).u32(0x00800000)
                .u16(8).add(systemId).u16(0x4000).u16(0x0001).u8(1).u8(0).u16(0).u16(0);
        return new Out().u16(0xE200).u16(body.size()).add(body.toByteArray()).toByteArray();
    }

    private byte[] configurationReport(int header) {
        Out dose = new Out().u16(2454).u16(2).u16(0x1560);
        Out store = new Out().u16(2369).u16(4).u32(STORE_CAPACITY).u16(2372).u16(4).u32(doses.size());
        Out objects = new Out()
                .u16(6).u16(0x0001).u16(1).u16(dose.size()).add(dose.toByteArray())
                .u16(61).u16(PM_STORE_HANDLE).u16(2).u16(store.size()).add(store.toByteArray());
        Out report = new Out().u16(0x4000).u16(2).u16(objects.size()).add(objects.toByteArray());
        Out args = new Out().u16(0).u32(0xFFFFFFFF).u16(0x0D1C).u16(report.size()).add(report.toByteArray());
        return data(header, agentInvokeId++, 0x0101, args);
    }

    private byte[] mdsAttributes(int header, int invokeId) {
        Out model = new Out().text("Simulated").text("Pen");
        Out entries = new Out();
        String[] specs = {"SIM" + clock, "PEN-1", "01.00", firmware};
        for (int i = 0; i < specs.length; i++) {
            entries.u16(i + 1).u16(0).text(specs[i]);
        }
        Out spec = new Out().u16(specs.length).u16(entries.size()).add(entries.toByteArray());
        Out attributes = new Out()
                .u16(2344).u16(model.size()).add(model.toByteArray())
                .u16(2349).u16(spec.size()).add(spec.toByteArray())
                .u16(2447).u16(4).u32(clock);
        Out args = new Out().u16(0).u16(3).u16(attributes.size()).add(attributes.toByteArray());
        return data(header, invokeId, 0x0203, args);
    }

    private byte[] segmentInfo(int header, int invokeId) {
        Out label = new Out().text("Doses");
        Out attributes = new Out()
                .u16(2338).u16(2).u16(0)
                .u16(2648).u16(label.size()).add(label.toByteArray())
                .u16(2427).u16(4).u32(doses.size());
        Out list = new Out().u16(1).u16(6 + attributes.size()).u16(0).u16(3).u16(attributes.size()).add(attributes.toByteArray());
        Out args = new Out().u16(PM_STORE_HANDLE).u16(0x0C0D).u16(list.size()).add(list.toByteArray());
        return data(header, invokeId, 0x0207, args);
    }

    /**
     * An empty segment answers tsxr-fail-segm-empty (3).
     */
    private byte[] triggerSegmentData(int header, int invokeId) {
        transferPosition = doses.isEmpty() ? -1 : 0;
        Out args = new Out().u16(PM_STORE_HANDLE).u16(0x0C1C).u16(4).u16(0).u16(doses.isEmpty() ? 3 : 0);
        return data(header, invokeId, 0x0207, args);
    }

    /**
     * The next entries, newest first, flagged first and last entry of the segment where they are.
     */
    private byte[] segmentDataEvent(int header) {
        List<byte[]> newestFirst = new ArrayList<>(doses);
        Collections.reverse(newestFirst);
        int end = Math.min(transferPosition + ENTRIES_PER_EVENT, doses.size());
        Out entries = new Out();
        newestFirst.subList(transferPosition, end).forEach(entries::add);
        int status = (transferPosition == 0 ? 0x8000 : 0) | (end == doses.size() ? 0x4000 : 0);
        Out event = new Out().u16(0).u32(transferPosition).u32(end - transferPosition).u16(status)
                .u16(entries.size()).add(entries.toByteArray());
        Out args = new Out().u16(PM_STORE_HANDLE).u32(clock).u16(0x0D21).u16(event.size()).add(event.toByteArray());
        return data(header, agentInvokeId++, 0x0101, args);
    }

    private static byte[] data(int header, int invokeId, int choice, Out args) {
        Out data = new Out().u16(invokeId).u16(choice).u16(args.size()).add(args.toByteArray());
        return phd(header, new Out().u16(0xE700).u16(data.size() + 2).u16(data.size()).add(data.toByteArray()).toByteArray());
    }

    /**
     * A short NDEF record of type "PHD": the PHD header byte, then the APDU.
     */
    private static byte[] phd(int header, byte[] apdu) {
        return new Out().u8(0xD1).u8(0x03).u8(apdu.length + 1).add("PHD".getBytes(StandardCharsets.US_ASCII))
                .u8(header).add(apdu).toByteArray();
    }

    private static byte[] withLength(byte[] message) {
        return new Out().u16(message.length).add(message).toByteArray();
    }

    private static int u16(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) << 8 | bytes[index + 1] & 0xFF;
    }

    private static final class Out extends ByteArrayOutputStream {
        Out u8(int value) {
            write(value);
            return this;
        }

        Out u16(int value) {
            return u8(value >> 8).u8(value);
        }

        Out u32(int value) {
            return u16(value >> 16).u16(value);
        }

        Out add(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }

        Out text(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            return u16(bytes.length).add(bytes);
        }
    }
}
