package com.pelbera.digitalhealth.novopen.sdk;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A single logged dose with its pen status and status reporter flags.
 */
public interface Dose extends Serializable {

    /**
     * Indicates if the state of the pen is valid.
     */
    boolean isValid();

    /**
     * Get the set of flags indicating the pen PenStatus. <br>
     * Each flag will indicate a specific state of the pen and all set flags must be looked into.
     */
    Set<Dose.PenStatus> getPenStatus();

    /** The status reporter flags set on the dose. */
    Set<Dose.StatusReporter> getStatusReporter();

    /** The raw bitFlag of the pen status bits. */
    int getPenStatusBitFlag();

    /** The raw bitFlag of the dose status bit. */
    int getStatusReporterBitFlag();

    /**
     * Units injected.
     */
    float getUnits();

    /** Seconds since the internal clock of the pen started. */
    int getSecondsSinceInternalClockStart();

    /** The injection time from the internal clock of the pen. */
    Date getDoseTime();

    /** The injection time synchronized with the phone's clock. */
    Date getSynchronizedDate();

    /**
     * Flags set on the pen which describe possible error conditions.
     */
    enum PenStatus {
        /**
         * Bit values match the raw pen status word. VALID is zero and means no flag is set.
         */
        VALID(0x0),
        ST_WARNING_EOL(0x1),
        ST_SENSOR_ERR(0x2),
        ST_INTERRUPTED_DOSE(0x4),
        ST_RECOVERABLE_ERR(0x8),
        ST_UNRECOVERABLE_ERR(0x10, true),
        ST_BIG_DOSE(0x20),
        ST_CRC_CORRUPTED(0x100),
        ST_EXP_END_OF_LIFE(0x200, true),
        ST_DOSE_IN_PROGRESS(0x400, true);



        public final int bitFlag;
        public final boolean isDoseLogErrorStatus;

        PenStatus(int bitFlag) {
            this(bitFlag, false);
        }

        PenStatus(int bitFlag, boolean isDoseLogErrorStatus) {
            this.bitFlag = bitFlag;
            this.isDoseLogErrorStatus = isDoseLogErrorStatus;
        }

        /**
         * Zero yields only {VALID}. Any other value never includes VALID and drops bits that have
         * no constant. For example, 0x24 gives {ST_INTERRUPTED_DOSE, ST_BIG_DOSE} and 0x40 gives
         * an empty set. Each call returns a new mutable set.
         */
        static public Set<Dose.PenStatus> fromBitFlag(int bitFlags) {
            if (bitFlags == VALID.bitFlag) {
                return new HashSet<>(Collections.singletonList(VALID));
            } else {
                Set<Dose.PenStatus> status = new HashSet<>();
                for (PenStatus value : PenStatus.values()) {
                    // VALID has to be skipped here because a zero mask tests as set in every
                    // input.
                    if (value.bitFlag != VALID.bitFlag) {
                        if (value.isSetIn(bitFlags)) {
                            status.add(value);
                        }
                    }
                }
                return status;
            }
        }

        /** Returns true if this flag is set in the given bit flags */
        public boolean isSetIn(int bitFlags) {
            // True only when every bit of this flag is present, so a zero flag is always true.
            return ((bitFlags & bitFlag) == bitFlag);
        }
    }



    /**
     * Use conditions reported for the dose.
     */
    enum StatusReporter {
        MONITOR_INOPERABLE(0x20),
        MEDICATION_COURSE_COMPLETE(0x800, true),
        MEDICATION_NOT_DISPENSED_AS_EXPECTED(0x8000),
        MEDICATION_TAKEN_INCORRECTLY(0x400);


        public final int bitFlag;
        /**
         * Only MEDICATION_COURSE_COMPLETE sets this to true.
         */
        public final boolean hasDoseValue;

        StatusReporter(int bitFlag) {
            this(bitFlag, false);
        }

        StatusReporter(int bitFlag, boolean hasDoseValue) {
            this.bitFlag = bitFlag;
            this.hasDoseValue = hasDoseValue;
        }

        /**
         * Zero has no special case and gives an empty set. For example, 0x8400 gives
         * {MEDICATION_NOT_DISPENSED_AS_EXPECTED, MEDICATION_TAKEN_INCORRECTLY}.
         */
        static public Set<Dose.StatusReporter> fromBitFlag(int bitFlags) {
            Set<Dose.StatusReporter> status = new HashSet<>();
            for (StatusReporter value : StatusReporter.values()) {
                if ((bitFlags & value.bitFlag) == value.bitFlag) {
                    status.add(value);
                }
            }
            return status;
        }
    }

}
