package com.pelbera.digitalhealth.novopen.sdk;

import java.io.Serializable;
import java.util.Date;

/**
 * A pen as last read: its identity, configuration and dose log.
 */
public interface NovoPen extends Serializable {

    /** The serial number printed on the pen, made from its system id. */
    String getSerialNumber();

    /** The pen's 8-byte system id as a number. */
    long getSystemId();

    int getCompanyCode();

    int getProductCode();

    /** When the pen's internal clock started, by the phone's clock. */
    Date getLastInternalClockStart();

    NovoPenConfiguration getNovoPenConfiguration();

    DoseLog getDoseLog();

    /** The entry that made the last dose log read fail, or null. */
    Dose getDoseLogErrorDose();
}
