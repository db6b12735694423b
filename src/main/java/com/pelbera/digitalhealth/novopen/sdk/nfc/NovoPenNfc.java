/*
 * Immutable description of one pen: its 8-byte system id, the codes and extension id decoded from
 * it, and optionally its configuration, internal clock start, dose log and error entry.
 * fromByteArray decodes the id. The package-private set methods and withDoseLogSize each return a
 * new instance with one part replaced, so the session code builds the object up in steps. fromUid
 * turns a long back into the same 8 bytes and decodes them.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.DoseLog;
import com.pelbera.digitalhealth.novopen.sdk.DoseLogSize;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.NovoPenConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class NovoPenNfc implements NovoPen {
    public static final long serialVersionUID = 3L;

    /**
     * The 8 system id bytes read as one big-endian long; getSystemId returns the same value.
     */
    private final long uid;
    private final ByteArray systemIdByteArray;
    private final int companyCode;
    private final int productCode;
    private final String extensionId;
    private final Date lastInternalClockStart;
    private final NovoPenConfiguration novoPenConfiguration;
    private final DoseLogNfc doseLog;
    private final DoseEntry doseLogErrorDose;

    private NovoPenNfc(
            long uid,
            ByteArray systemIdByteArray,
            int companyCode,
            int productCode,
            String extensionId
    ) {
        // A freshly decoded pen starts with an empty dose log and no sync time, and has no
        // configuration, clock start or error entry.
        this(uid, systemIdByteArray, companyCode, productCode, extensionId, null, null, new DoseLogNfc(new ArrayList<>(), null), null);
    }

    private NovoPenNfc(
            long uid,
            ByteArray systemIdByteArray,
            int companyCode,
            int productCode,
            String extensionId,
            Date lastInternalClockStart,
            NovoPenConfiguration novoPenConfiguration,
            DoseLogNfc doseLog,
            DoseEntry doseLogErrorDose
    ) {
        this.uid = uid;
        this.systemIdByteArray = systemIdByteArray;
        this.companyCode = companyCode;
        this.productCode = productCode;
        this.extensionId = extensionId;
        this.lastInternalClockStart = lastInternalClockStart;
        this.novoPenConfiguration = novoPenConfiguration;
        this.doseLog = doseLog;
        this.doseLogErrorDose = doseLogErrorDose;
    }

    @Override
    public int hashCode() {
        // Hashes only the system id bytes. equals compares those too, so equal objects hash alike,
        // while pens that differ only in log or configuration share a hash.
        return Objects.hash(systemIdByteArray);
    }

    @Override
    public String getSerialNumber() {
        return getExtensionId();
    }

    /**
     * Returns a copy and never changes this instance; setDoseLog and setDoseLogErrorDose behave
     * the same way.
     */
    NovoPenNfc setNovoPenConfiguration(NovoPenConfiguration novoPenConfiguration, Date lastInternalClockStart) {
        return new NovoPenNfc(uid, systemIdByteArray, companyCode, productCode, extensionId, lastInternalClockStart, novoPenConfiguration, doseLog, doseLogErrorDose);
    }

    NovoPenNfc setDoseLog(DoseLogNfc doseLog) {
        return new NovoPenNfc(uid, systemIdByteArray, companyCode, productCode, extensionId, lastInternalClockStart, novoPenConfiguration, doseLog, doseLogErrorDose);
    }

    NovoPenNfc setDoseLogErrorDose(DoseEntry doseLogErrorDose) {
        return new NovoPenNfc(uid, systemIdByteArray, companyCode, productCode, extensionId, lastInternalClockStart, novoPenConfiguration, doseLog, doseLogErrorDose);
    }

    /**
     * Truncates through DoseLogNfc.withDoseLogSize, which may hand back the same log. A null log
     * leaves the pen as it is.
     */
    public NovoPenNfc withDoseLogSize(DoseLogSize doseLogSize) {
        if (doseLog != null) {
            return this.setDoseLog(doseLog.withDoseLogSize(doseLogSize));
        } else {
            return this;
        }
    }

    static NovoPenNfc fromByteArray(ByteArray systemIdByteArray) {
        // Exactly 8 bytes are required; null or any other length throws IllegalArgumentException.
        if (systemIdByteArray == null || systemIdByteArray.getLength() != 8) {
            throw new IllegalArgumentException("systemIdByteArray must have length 8");
        }

        //company code is bytes 0-2
        int companyCode = systemIdByteArray.copyOfRange(0, 3).asBigEndian();

        //product code is read from bytes 3-4, shifted right by 6 bits
        int productCode = systemIdByteArray.copyOfRange(3, 3 + 2).asBigEndian() >> 6;

        //extension id is read from bytes 4-7 as six 5-bit values
        int extensionIdBinary = systemIdByteArray.copyOfRange(4).asBigEndian();

        // Bytes 4-7 hold 32 bits, but the top 2 bits of byte 4 already belong to the product code.
        // Shifting bytes 3-4 right by 6 leaves all of byte 3 plus those 2 bits. Only the low 30
        // bits remain here, which make six groups of 5.
        byte[] extensionIdBytes = new byte[6];

        for (int i = 0; i < 6; i++) {
            // The shift binds tighter than the mask, so group i is bits 5i to 5i+4, stored from
            // the end so the most significant group comes first. For a value of 33 (binary
            // 100001), i=0 puts 1 at index 5, i=1 puts 1 at index 4, and the rest are 0.
            extensionIdBytes[5 - i] = (byte) (extensionIdBinary >> (5 * i) & 0b00011111);
        }

        String extensionId = ByteArray.of(extensionIdBytes).toBase32();

        // Reads all 8 id bytes as one big-endian long, which lets fromUid rebuild the same bytes.
        long uid = ByteBuffer.wrap(systemIdByteArray.getBytes()).order(ByteOrder.BIG_ENDIAN).getLong();

        return new NovoPenNfc(uid, systemIdByteArray, companyCode, productCode, extensionId);
    }

    static NovoPenNfc fromUid(long uid) {
        // Writes the long back as 8 big-endian bytes, the inverse of the uid read in
        // fromByteArray. So fromUid(p.getUid()) decodes the same id as p, but without
        // configuration or log.
        byte[] uidByteArray = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.BIG_ENDIAN).putLong(uid).array();
        ByteArray systemIdByteArray = ByteArray.of(uidByteArray);
        return fromByteArray(systemIdByteArray);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality covers the system id, configuration and dose log, but not the clock start or
        // error entry.
        NovoPenNfc that = (NovoPenNfc) o;
        return Objects.equals(systemIdByteArray, that.systemIdByteArray) &&
                Objects.equals(novoPenConfiguration, that.novoPenConfiguration) &&
                Objects.equals(doseLog, that.doseLog);
    }

    @Override
    public String toString() {
        return "NovoPenNfc{" +
                "\n uid=" + uid +
                "\n systemIdByteArray=" + systemIdByteArray +
                "\n companyCode=" + companyCode +
                "\n productCode=" + productCode +
                "\n extensionId='" + extensionId + '\'' +
                "\n lastInternalClockStart=" + lastInternalClockStart +
                "\n novoPenConfiguration=" + novoPenConfiguration +
                "\n doseLog=" + doseLog +
                '}';
    }

    @Override
    public int getCompanyCode() {
        return companyCode;
    }

    @Override
    public DoseLog getDoseLog() {
        return doseLog;
    }

    @Override
    public DoseEntry getDoseLogErrorDose() {
        return doseLogErrorDose;
    }

    public String getExtensionId() {
        return extensionId;
    }

    @Override
    public Date getLastInternalClockStart() {
        return lastInternalClockStart;
    }

    @Override
    public NovoPenConfiguration getNovoPenConfiguration() {
        return novoPenConfiguration;
    }

    @Override
    public int getProductCode() {
        return productCode;
    }

    @Override
    public long getSystemId() {
        return uid;
    }

    public ByteArray getSystemIdByteArray() {
        return systemIdByteArray;
    }

    public long getUid() {
        return uid;
    }

    public boolean isNovoPenSystemId() {
        // True only for one fixed pair of company and product codes. associate rejects any pen
        // whose decoded id fails this check.
        return companyCode == 5221 && productCode == 1;
    }
}
