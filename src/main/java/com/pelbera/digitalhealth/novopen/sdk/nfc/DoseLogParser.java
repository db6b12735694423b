/*
 * Merges dose entries read in chunks from a pen with the doses already known, and finds where the
 * freshly read part ends. Each withDoseEntryData call cuts its chunk into 12-byte entries. Entries
 * that don't line up with the known log go to newDoses. A run that lines up with the known log
 * from its start is held in matches until it is long enough to stop. Parsing also stops at the
 * used-entry count or at an error entry. Once isComplete is true, getDoseLog returns the new
 * entries followed by the known ones, and later chunks are ignored.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.Dose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DoseLogParser {
    private static final int DOSE_ENTRY_SIZE = 12;

    private static final String TAG = "DoseLogParser";
    final int segmentUsageCount;
    final List<Dose> currentDoses;
    /**
     * Entries read but not found in the known log, in read order.
     */
    final List<DoseEntry> newDoses = new ArrayList<>();
    /**
     * Current run of entries equal to currentDoses from index 0 onward. If parsing stops on this
     * run, it is left out of the result because currentDoses already holds those doses.
     */
    final List<DoseEntry> matches = new ArrayList<>();
    final int matchCount;
    private final Date dateStart;
    private final Date synchronizationTime;
    private boolean complete;
    /**
     * Set only when a segment with a single used entry holds the dose-log error entry. It is kept
     * apart from newDoses.
     */
    private DoseEntry doseLogErrorDose;

    public DoseLogParser(Date dateStart, int segmentUsageCount, List<Dose> currentDoses, Date synchronizationTime) {
        DebugExecutor.execute(() -> Log.d(TAG, String.format(
                "DoseLogParser dateStart: %s, segmentUsageCount: %s, currentDoses: %s",
                dateStart, segmentUsageCount, currentDoses
                )));

        if (currentDoses == null) {
            throw new IllegalArgumentException("Current doses can not be null");
        }

        this.dateStart = dateStart;
        this.segmentUsageCount = segmentUsageCount;
        this.currentDoses = Collections.unmodifiableList(currentDoses);
        this.synchronizationTime = synchronizationTime;
        // Caps the required run of matches at 5 and at the known doses. With segmentUsageCount 3,
        // three matches are enough; with 20, five are; with 3 known doses, three are.
        this.matchCount = Math.min(Math.min(5, segmentUsageCount), currentDoses.size());
        // An empty segment has nothing to parse.
        this.complete = segmentUsageCount == 0;
    }

    public DoseLogParser(Date dateStart, int segmentUsageCount, Date synchronizationTime) {
        this(dateStart, segmentUsageCount, new ArrayList<>(), synchronizationTime);
    }

    public DoseLogParser withDoseEntryData(ByteArray dataChunk) {
        if (complete) {
            return this;
        }

        // Integer division: a 30-byte chunk yields two entries, and a chunk under 12 bytes yields
        // none.
        int numberOfDoseEntries = dataChunk.getLength() / DOSE_ENTRY_SIZE;

        ByteArrayReader reader = new ByteArrayReader(dataChunk);

        for (int i = 0; i < numberOfDoseEntries; i++) {
            ByteArray doseEntryBytes = reader.copyOfRange(DOSE_ENTRY_SIZE);

            DoseEntry segmentDose = DoseEntry.fromByteArray(dateStart, doseEntryBytes, synchronizationTime);

            // A lone error entry ends parsing at once and is reported through getDoseLogErrorDose,
            // not in the log.
            if (segmentUsageCount == 1 && segmentDose.isDoseLogErrorDose()) {
                doseLogErrorDose = segmentDose;
                complete = true;
            } else if (matches(segmentDose)) {
                // Enough consecutive matches with the known log means the rest is already known
                matches.add(segmentDose);

                // A matching entry that is also an error ends parsing while it is still in
                // matches, so it never reaches newDoses. So does the last used entry.
                complete = matches.size() == matchCount || newDoses.size() + matches.size() == segmentUsageCount
                        || segmentDose.isRecoverableOrCrcError();
            } else {
                // The run broke, so the entries held in matches were not the known log after all.
                // They count as new and keep their read order ahead of this entry.
                newDoses.addAll(matches);
                matches.clear();

                if (segmentDose.isRecoverableOrCrcError()) {
                    addRecoverableError(segmentDose);
                    complete = true;
                } else {
                    newDoses.add(segmentDose);

                    // Example: segmentUsageCount 4 with no known doses stops after the fourth
                    // entry.
                    complete = newDoses.size() == segmentUsageCount;
                }
            }

            if (complete) {
                break;
            }
        }

        return this;
    }

    /**
     * Gives the error entry a time. It gets now when it is the first new entry; otherwise it gets
     * one second before the previous new entry, so a previous entry at 5,000 ms gives 4,000 ms.
     */
    private void addRecoverableError(DoseEntry recoverableError) {
        if (newDoses.isEmpty()) {
            recoverableError.setDoseTime(new Date());
        } else {
            DoseEntry lastNewDoseEntry = newDoses.get(newDoses.size() - 1);
            recoverableError.setDoseTime(new Date(lastNewDoseEntry.getDoseTime().getTime() - 1000));
        }
        newDoses.add(recoverableError);
    }

    /**
     * Compares against the known dose at the run's current length, so a run must start at
     * currentDoses[0] and advance one known dose per match. With no known doses, or a run as long
     * as the known log, nothing matches.
     */
    private boolean matches(DoseEntry segmentDose) {
        if (currentDoses.isEmpty()) {
            return false;
        }
        int nextExpectedCurrentDoseLogIndex = matches.size();

        if (nextExpectedCurrentDoseLogIndex < currentDoses.size()) {
            return segmentDose.matches(currentDoses.get(nextExpectedCurrentDoseLogIndex));
        } else {
            return false;
        }
    }

    public List<DoseEntry> getNewDoseEntries() {
        // Returns a copy, so callers can't change the parser's list.
        return new ArrayList<>(newDoses);
    }

    /**
     * Null until parsing is complete, and also null when no lone error entry was seen.
     */
    DoseEntry getDoseLogErrorDose() {
        if (!isComplete()) {
            return null;
        } else {
            return doseLogErrorDose;
        }
    }

    DoseLogNfc getDoseLog() {
        if (!isComplete()) {
            return null;
        } else {
            // New entries come first, then every known dose. Entries left in matches are not added
            // because they duplicate the start of currentDoses. The sync time is the moment the
            // log is built.
            ArrayList<Dose> list = new ArrayList<>(getNewDoseEntries());
            list.addAll(currentDoses);

            DebugExecutor.execute(() -> Log.d(TAG, "COMPLETE LOG size: " + list.size()));

            return new DoseLogNfc(list, new Date());
        }
    }

    public boolean isComplete() {
        return complete;
    }
}
