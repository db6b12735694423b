package com.pelbera.digitalhealth.novopen.sdk;

import android.app.Activity;
import android.nfc.Tag;
import android.os.Bundle;

import java.util.List;

/**
 * Entry point of the SDK: reads pens held to the phone, keeps the registered ones and publishes
 * every change as an {@link SdkModel} to the subscribed {@link SdkModelConsumer}s.
 */
public interface Manager {

    void discardUnregisteredNovoPen();

    void deleteRegisteredNovoPen(long systemId);

    /** Keeps only the newest doses of a registered pen's log. */
    void purgeRegisteredNovoPen(long systemId, DoseLogSize newDoseLogSize);

    /** Reads and saves the dose log of the pen with this serial number. */
    void synchronize(Tag tag, String novoPenHRID);

    void synchronize(Tag tag, String novoPenHRID, long timeNow);

    void synchronize(Tag tag, Long novoPenSystemId);

    void synchronize(Tag tag, Long novoPenSystemId, long timeNow);

    void synchronize(Tag tag, List<Long> novoPenSystemIds);

    void synchronize(Tag tag, List<Long> novoPenSystemIds, long timeNow);

    /** Associates with the pen only, without reading its dose log. */
    void getNovoPenDeviceInformation(Tag tag);

    void getNovoPenDeviceInformation(Tag tag, long timeNow);

    /** Registers the pen that the last scan discovered. */
    void saveUnregisteredNovoPen();

    /** Reads pens held to the phone in NFC reader mode, as the filter allows. */
    void startNfcScan(Activity activity, ScanFilter scanFilter);

    void startNfcScan(Activity activity, ScanFilter scanFilter, long timeNow);

    void startNfcScan(Activity activity, ScanFilter scanFilter, Bundle extras);

    void startNfcScan(Activity activity, ScanFilter scanFilter, Bundle extras, long timeNow);

    void stopNfcScan(Activity activity);

    void subscribe(SdkModelConsumer sdkModelUpdater);

    void unsubscribe(SdkModelConsumer sdkModelUpdater);

    void reloadRegisteredNovoPens();

    /** Forgets every registered pen. */
    void deleteAll();
}
