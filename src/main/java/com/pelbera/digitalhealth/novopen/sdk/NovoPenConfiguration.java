package com.pelbera.digitalhealth.novopen.sdk;

import java.io.Serializable;

/**
 * What a pen reports about itself at association.
 */
public interface NovoPenConfiguration extends Serializable {

    /** How many doses the pen's log can hold. */
    int getStoreCapacityCount();

    /** How many doses the pen's log holds. */
    int getStoreUsageCount();

    /** The unit code of the doses (IEEE 11073 dimension code). */
    int getUnitOfMeasure();
}
