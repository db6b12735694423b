/*
 * Holds a pen's dose list, with entries not seen before placed ahead of those already known as
 * DoseLogParser builds it, plus the time the log was last synchronized. Callers get a read-only
 * view of the list, can pick out the doses sharing the first entry's synchronization time, and can
 * cut the log to a DoseLogSize. The package also serializes every entry back to bytes. Equality
 * and hashing cover both the list and the sync time.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.DoseLog;
import com.pelbera.digitalhealth.novopen.sdk.DoseLogSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DoseLogNfc implements DoseLog {
    public static final long serialVersionUID = 2L;

    private final ArrayList<Dose> internalList;

    private final Date lastDoseLogSynchronization;

    public DoseLogNfc(ArrayList<Dose> internalList, Date lastDoseLogSynchronization) {
        this.lastDoseLogSynchronization = lastDoseLogSynchronization;
        this.internalList = internalList;
    }

    @Override
    public List<Dose> getDoses() {
        // Wraps rather than copies, so later changes to the backing list show through the view.
        return Collections.unmodifiableList(internalList);
    }

    @Override
    public int getSize() {
        return internalList.size();
    }

    @Override
    public List<Dose> getLastSynchronizedDoses() {
        if (internalList == null || internalList.isEmpty()) {
            return Collections.unmodifiableList(new ArrayList<>());
        }

        // The first entry carries the most recent synchronization time, because freshly read
        // entries sit ahead of older ones. Only doses stamped with an equal Date are returned. If
        // the first entry's date is null, nothing matches and the result is empty.
        Date lastSyncDate = internalList.get(0).getSynchronizedDate();

        return internalList.stream()
                .filter(dose -> dose.getSynchronizedDate() != null && dose.getSynchronizedDate().equals(lastSyncDate))
                .collect(Collectors.toList());
    }

    /**
     * Every element must be a DoseEntry or the cast throws ClassCastException. Entries are joined
     * in list order, starting from an empty ByteArray, so an empty log gives zero bytes.
     */
    ByteArray toByteArray() {
        return internalList.stream()
                .map(dose -> ((DoseEntry) dose).toByteArray())
                .reduce(ByteArray.of(new byte[]{}), ByteArray::concat);
    }

    /**
     * Keeps the first doseLogSize.getSize() entries: with a limit of 3 and 5 entries, entries 0-2
     * remain. The sublist is copied so the result shares no storage with this log, and the sync
     * time carries over. A log already within the limit is returned unchanged.
     */
    DoseLogNfc withDoseLogSize(DoseLogSize doseLogSize) {
        boolean shouldBeTruncated = internalList != null && internalList.size() > doseLogSize.getSize();

        if (shouldBeTruncated) {
            return new DoseLogNfc(new ArrayList<>(internalList.subList(0, doseLogSize.getSize())), this.lastDoseLogSynchronization);
        } else {
            return this;
        }
    }

    @Override
    public String toString() {
        return "DoseLogNfc{" +
                "internalList=" + internalList +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoseLogNfc that = (DoseLogNfc) o;
        return Objects.equals(internalList, that.internalList) &&
                Objects.equals(lastDoseLogSynchronization, that.lastDoseLogSynchronization);
    }

    @Override
    public int hashCode() {
        return Objects.hash(internalList, lastDoseLogSynchronization);
    }

    @Override
    public Date getLastDoseLogSynchronization() {
        return lastDoseLogSynchronization;
    }
}
