package com.pelbera.digitalhealth.novopen.sdk;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The doses read from a pen, newest first.
 */
public interface DoseLog extends Serializable {

    List<Dose> getDoses();

    int getSize();

    /** The doses that the latest read added. */
    List<Dose> getLastSynchronizedDoses();

    Date getLastDoseLogSynchronization();
}
