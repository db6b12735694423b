package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.Dose;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * One 12-byte entry of the pen's dose log segment, big-endian: seconds since the pen's clock
 * start (4 bytes), the units as an IEEE 11073 FLOAT (signed 8-bit exponent, signed 24-bit
 * mantissa), the pen status flags (2 bytes) and the status reporter flags (2 bytes).
 */
public class DoseEntry implements Dose {
    public static final long serialVersionUID = 1L;

    private final ByteArray bytes;
    private final int secondsSinceInternalClockStart;
    private final float units;
    private final int penStatusBitFlag;
    private final int statusReporterBitFlag;
    private final Date synchronizedDate;
    private Date doseTime;

    private DoseEntry(ByteArray bytes, Date dateStart, Date synchronizedDate) {
        ByteArrayReader reader = new ByteArrayReader(bytes);
        this.bytes = bytes;
        this.secondsSinceInternalClockStart = reader.readUInt32();
        int units = reader.readUInt32();
        this.units = BigDecimal.valueOf(units << 8 >> 8).scaleByPowerOfTen(units >> 24).floatValue();
        this.penStatusBitFlag = reader.readUInt16();
        this.statusReporterBitFlag = reader.readUInt16();
        this.doseTime = new Date(dateStart.getTime() + secondsSinceInternalClockStart * 1000L);
        this.synchronizedDate = synchronizedDate;
    }

    /**
     * The dose time is the pen's clock start plus the entry's seconds; the synchronized date is the
     * time of the read.
     */
    static DoseEntry fromByteArray(Date dateStart, ByteArray bytes, Date synchronizationTime) {
        return new DoseEntry(bytes, dateStart, synchronizationTime);
    }

    /**
     * A pen status that makes the whole log unreadable (unrecoverable error, end of life, dose in
     * progress).
     */
    boolean isDoseLogErrorDose() {
        return getPenStatus().stream().anyMatch(status -> status.isDoseLogErrorStatus);
    }

    boolean isRecoverableOrCrcError() {
        return PenStatus.ST_RECOVERABLE_ERR.isSetIn(penStatusBitFlag) || PenStatus.ST_CRC_CORRUPTED.isSetIn(penStatusBitFlag);
    }

    /**
     * The same entry on the pen: equal raw values, whatever clock start or sync date each read
     * gave it.
     */
    boolean matches(Dose dose) {
        return dose.getSecondsSinceInternalClockStart() == secondsSinceInternalClockStart
                && dose.getUnits() == units
                && dose.getPenStatusBitFlag() == penStatusBitFlag
                && dose.getStatusReporterBitFlag() == statusReporterBitFlag;
    }

    void setDoseTime(Date doseTime) {
        this.doseTime = doseTime;
    }

    ByteArray toByteArray() {
        return bytes;
    }

    @Override
    public boolean isValid() {
        return penStatusBitFlag == PenStatus.VALID.bitFlag;
    }

    @Override
    public Set<PenStatus> getPenStatus() {
        return PenStatus.fromBitFlag(penStatusBitFlag);
    }

    @Override
    public Set<StatusReporter> getStatusReporter() {
        return StatusReporter.fromBitFlag(statusReporterBitFlag);
    }

    @Override
    public int getPenStatusBitFlag() {
        return penStatusBitFlag;
    }

    @Override
    public int getStatusReporterBitFlag() {
        return statusReporterBitFlag;
    }

    @Override
    public float getUnits() {
        return units;
    }

    @Override
    public int getSecondsSinceInternalClockStart() {
        return secondsSinceInternalClockStart;
    }

    @Override
    public Date getDoseTime() {
        return doseTime;
    }

    @Override
    public Date getSynchronizedDate() {
        return synchronizedDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoseEntry that = (DoseEntry) o;
        return Objects.equals(bytes, that.bytes) &&
                Objects.equals(doseTime, that.doseTime) &&
                Objects.equals(synchronizedDate, that.synchronizedDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bytes, doseTime, synchronizedDate);
    }

    @Override
    public String toString() {
        return "DoseEntry{" +
                "units=" + units +
                ", doseTime=" + doseTime +
                ", secondsSinceInternalClockStart=" + secondsSinceInternalClockStart +
                ", penStatus=" + getPenStatus() +
                ", statusReporter=" + getStatusReporter() +
                ", synchronizedDate=" + synchronizedDate +
                '}';
    }
}
