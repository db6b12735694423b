/*
 * SdkManager connects NFC pen reads and file storage to a shared model store, and reports every
 * result, state change and error there instead of returning values. Construction queues a load of
 * the registered pens. Most operations first check that the model is initialized and report
 * REGISTERED_NOVO_PENS_NOT_LOADED when it is not. Storage reads and writes run as tasks on the
 * manager executor, and each successful write queues a reload so the model's registered list
 * follows storage. Each NFC path connects a session, associates, applies a filter, may read the
 * dose log, then saves the pen or publishes it as unregistered, and closes the session back to
 * LISTENING.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.DoseLogSize;
import com.pelbera.digitalhealth.novopen.sdk.Manager;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.ScanFilter;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel.NfcState;
import com.pelbera.digitalhealth.novopen.sdk.SdkModelConsumer;
import com.pelbera.digitalhealth.novopen.sdk.TimeNowProvider;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenNfc;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenSession;

import java.io.IOException;
import java.util.List;

import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.DELETING_NOVO_PEN_FAILED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.FAILED_DELETING_STORAGE;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.FILTER_DOES_NOT_MATCH;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.REGISTERED_NOVO_PENS_NOT_LOADED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.SAVING_NOVO_PEN_FAILED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.TAG_LOST;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.UNKNOWN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.UNKNOWN_SYSTEM_ID;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.DELETING_LOCAL_STORAGE;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.DELETING_REGISTERED_NOVO_PEN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.LOADING_REGISTERED_NOVO_PENS;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.NOVO_PEN_DISCOVERED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.PURGING_REGISTERED_NOVOPEN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PENS_LOADED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_CREATED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_DELETED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_UPDATED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.SAVING_NOVO_PEN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.STORAGE_DELETED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.UNREGISTERED_NOVO_PEN_DISCARDED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.UNREGISTERED_NOVO_PEN_DISCOVERED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.UNREGISTERED_NOVO_PEN_DISCOVERED_NEW;

/**
 * Is responsible for communication between sdk component and the Sdk model {@link SdkModelStore}
 */
@SuppressWarnings("WeakerAccess")
class SdkManager implements Manager {

    private static final String TAG = "SdkManager";

    /**
     * Receives all results, NFC state changes and errors, and holds the in-memory registered and
     * unregistered pens that the lookups and the initialization guard read.
     */
    private final SdkModelStore sdkModelStore;

    /**
     * Persistent pen storage; each call to it in this class sits inside a task queued on the
     * manager executor.
     */
    private final StoreManagerFile<NovoPen> storeManager;

    SdkManager() {
        // Uses the shared model store and file store singletons.
        this(SdkModelStore.INSTANCE, StoreManagerFile.instance);
    }

    /**
     * The load is queued, not awaited, so the constructor returns before the registered list
     * reaches the model store.
     */
    SdkManager(SdkModelStore sdkModelStore, StoreManagerFile<NovoPen> storeManager) {
        this.sdkModelStore = sdkModelStore;
        this.storeManager = storeManager;

        // Load registered NovoPens
        loadRegisteredNovoPens(REGISTERED_NOVO_PENS_LOADED, null);
    }

    /**
     * Guard shared by the model-dependent operations below; its error text tells callers to use
     * reloadRegisteredNovoPens.
     */
    private boolean notInitialized() {
        return !sdkModelStore.getSdkModel().isInitialized();
    }

    /**
     * Queued under LOADING_REGISTERED_NOVO_PENS; newAction labels the outcome for the model on
     * both success and failure, and novoPen is forwarded with the loaded list, for example the
     * freshly synced pen after an update, otherwise null.
     */
    private void loadRegisteredNovoPens(Action newAction, NovoPen novoPen) {
        ComponentManager.getSdkExecutor().getManagerExecutor().execute(LOADING_REGISTERED_NOVO_PENS, () -> {
            try {
                final List<NovoPenNfc> registeredDevices;
                registeredDevices = storeManager.getRegisteredDevices();

                sdkModelStore.onRegisteredNovoPensLoaded(registeredDevices, newAction, novoPen);
            } catch (StoreException e) {
                // Only StoreException is caught here; it is logged and passed to the model with
                // the same newAction, so subscribers see which operation the failed reload
                // belonged to.
                DebugExecutor.execute(() -> Log.e(TAG, "Error loading NovoPens", e));
                sdkModelStore.onLoadingRegisteredNovoPensFails(e, newAction);
            }
        });
    }

    @Override
    public void discardUnregisteredNovoPen() {
        // Passing null clears the unregistered slot in the model; nothing in storage changes.
        sdkModelStore.onNewUnregisteredNovoPen(null, UNREGISTERED_NOVO_PEN_DISCARDED);
    }

    @Override
    public void deleteRegisteredNovoPen(long systemId) {
        if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError("Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens", REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }

        // Deletion and the follow-up reload run as separate executor tasks; the reload tagged
        // REGISTERED_NOVO_PEN_DELETED is queued only after the delete succeeds.
        ComponentManager.getSdkExecutor().getManagerExecutor().execute(DELETING_REGISTERED_NOVO_PEN, () -> {
            try {
                storeManager.deleteRegisteredDevice(systemId);
                loadRegisteredNovoPens(REGISTERED_NOVO_PEN_DELETED, null);
            } catch (StoreException e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Error deleting NovoPen", e));
                sdkModelStore.notifyError(new SdkError("FAILED deleting registered NovoPens", e, DELETING_NOVO_PEN_FAILED));
            }
        });
    }

    @Override
    public void purgeRegisteredNovoPen(long systemId, DoseLogSize newDoseLogSize) {
        if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError("Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens", REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }

        // Looks the pen up in the in-memory model, not in storage; an unknown systemId is reported
        // as UNKNOWN_SYSTEM_ID and nothing is saved.
        NovoPenNfc novoPenNfc = sdkModelStore.getSdkModel().getRegisteredNovoPenNfcBySystemId(systemId);
        if (novoPenNfc == null) {
            sdkModelStore.notifyError(new SdkError("Not possible to find any registered NovoPen with systemId: " + systemId, UNKNOWN_SYSTEM_ID));
            return;
        }

        // Saves the pen returned by withDoseLogSize, then reloads the list tagged
        // PURGING_REGISTERED_NOVOPEN once the save succeeds.
        saveNovoPen(novoPenNfc.withDoseLogSize(newDoseLogSize), () ->
                loadRegisteredNovoPens(PURGING_REGISTERED_NOVOPEN, null));
    }


    @Override
    public void synchronize(Tag tag, String novoPenHRID) {
        // Uses the wall clock at call time as the pen session time.
        synchronize(tag, novoPenHRID, System.currentTimeMillis());
    }


    @Override
    public void synchronize(Tag tag, String novoPenHRID, long timeNow) {
        // A null HRID throws to the caller, while failures during the read are reported through
        // the model instead.
        if (novoPenHRID == null) {
            throw new IllegalArgumentException("HRID can not be null");
        }
        // This is the place where we add the hrid filter for synchronizing
        NovoPenValidator novoPenValidator = pen ->
                (pen != null
                        && novoPenHRID.equals(pen.getSerialNumber())
                );

        synchronize(tag, true, novoPenValidator, timeNow);
    }

    @Override
    public void synchronize(Tag tag, Long novoPenSystemId) {
        synchronize(tag, novoPenSystemId, System.currentTimeMillis());
    }

    @Override
    public void synchronize(Tag tag, Long novoPenSystemId, long timeNow) {
        // A null systemId throws to the caller before any NFC work.
        if (novoPenSystemId == null) {
            throw new IllegalArgumentException("systemId can not be null");
        }
        // This is the place where we add the systemId filter for synchronizing
        NovoPenValidator novoPenValidator = pen -> {
            return (pen != null
                    && novoPenSystemId == pen.getSystemId()
            );
        };
        synchronize(tag, true, novoPenValidator, timeNow);
    }

    @Override
    public void synchronize(Tag tag, List<Long> novoPenSystemIds) {
        synchronize(tag, novoPenSystemIds, System.currentTimeMillis());
    }

    @Override
    public void synchronize(Tag tag, List<Long> novoPenSystemIds, long timeNow) {
        // A null list throws; an empty list is allowed but then no pen passes, so every read ends
        // in FILTER_DOES_NOT_MATCH.
        if (novoPenSystemIds == null) {
            throw new IllegalArgumentException("systemIds can not be null");
        }
        // This is the place where we add the systemIds filter for synchronizing
        NovoPenValidator novoPenValidator = pen -> {
            return (pen != null
                    && novoPenSystemIds.contains(pen.getSystemId()));
        };

        synchronize(tag, true, novoPenValidator, timeNow);
    }

    /**
     * Shared by the synchronize overloads (doseLog true) and getNovoPenDeviceInformation (doseLog
     * false). All NFC I/O runs on the calling thread; only the save and reload are queued on the
     * executor.
     */
    private void synchronize(Tag tag, boolean doseLog, NovoPenValidator novoPenValidator, long timeNow) {
        // One fixed time is handed to both associate and getDoseLog, so both steps of a read see
        // the same time.
        TimeNowProviderImpl timeNowProvider = new TimeNowProviderImpl(timeNow);
        if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError("Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens", REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }

        // A tag without IsoDep support ends the call silently: no error is reported and the NFC
        // state is left unchanged.
        IsoDep isoDep = ComponentManager.getIsoDepFromTag(tag);
        if (null != isoDep) {
            // CONNECTED is set even when this is called outside a scan, and the finally block
            // below always moves the state to LISTENING afterwards.
            sdkModelStore.onNewNfcState(NfcState.CONNECTED);
            NovoPenSession novoPenSession = ComponentManager.createNovoPenSession(isoDep);

            try {
                long startTime = System.currentTimeMillis();

                novoPenSession.connect();

                // associate yields the pen's identity; the registered lookup below may return null
                // for an unknown pen and is handed to getDoseLog as is.
                NovoPenNfc novoPenNfc = novoPenSession.associate(timeNowProvider);
                logNovoPen(novoPenNfc);

                final NovoPen registeredNovoPen = sdkModelStore.getSdkModel().getRegisteredNovoPenBySystemId(novoPenNfc.getSystemId());
                // The filter runs after associate, so a rejected pen has still gone through
                // connect and associate before FILTER_DOES_NOT_MATCH is reported.
                final boolean acceptedByFilter = novoPenValidator.validate(novoPenNfc);

                if (acceptedByFilter) {
                    if (doseLog) {
                        // On this path a pen accepted by the filter is saved whether or not it was
                        // registered before, and the reload carries the synced pen tagged
                        // REGISTERED_NOVO_PEN_UPDATED.
                        final NovoPenNfc novoPenNfcWithDoseLog = novoPenSession.getDoseLog(registeredNovoPen, timeNowProvider);
                        logNovoPen(novoPenNfcWithDoseLog);

                        final long endTime = System.currentTimeMillis();
                        // Measures from before connect to after the dose log read, so the save is
                        // not included.
                        DebugExecutor.execute(() -> Log.d(TAG, "Download time: " + (endTime - startTime)));
                        saveNovoPen(novoPenNfcWithDoseLog, () -> loadRegisteredNovoPens(REGISTERED_NOVO_PEN_UPDATED, novoPenNfcWithDoseLog));
                    } else {
                        // Device-information path: the associated pen is only published to the
                        // model as NOVO_PEN_DISCOVERED; nothing is saved.
                        sdkModelStore.onNewUnregisteredNovoPen(novoPenNfc, NOVO_PEN_DISCOVERED);
                    }
                } else {
                    sdkModelStore.notifyError(new SdkError("Novo Pen found but is not included in the filter", FILTER_DOES_NOT_MATCH));
                }
            } catch (TagLostException e) {
                sdkModelStore.notifyError(new SdkError("TAG lost try again", TAG_LOST));
            } catch (SdkError error) {
                sdkModelStore.notifyError(error);
            } catch (ApduException apduException) {
                sdkModelStore.notifyError(new SdkError("APDU exception", apduException));
            } catch (Exception e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Unexpected NCF error", e));
                sdkModelStore.notifyError(new SdkError("Unknown error", e, UNKNOWN));
            } finally {
                // A failed close is only logged, so the state is still reset to LISTENING.
                try {
                    novoPenSession.close();
                } catch (IOException e) {
                    DebugExecutor.execute(() -> Log.e(TAG, "Error closing connection", e));
                }

                sdkModelStore.onNewNfcState(NfcState.LISTENING);
            }
        }
    }

    @Override
    public void getNovoPenDeviceInformation(Tag tag) {
        getNovoPenDeviceInformation(tag, System.currentTimeMillis());
    }

    @Override
    public void getNovoPenDeviceInformation(Tag tag, long timeNow) {
        // Accepts every pen, so on this path a read never ends in FILTER_DOES_NOT_MATCH.
        NovoPenValidator novoPenValidator = pen -> true;

        synchronize(tag, false, novoPenValidator, timeNow);
    }


    @Override
    public void saveUnregisteredNovoPen() {
        if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError("Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens", REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }

        // The pen is read from the model's unregistered slot; when it is empty the call returns
        // without any error.
        NovoPenNfc unregisteredNovoPen = sdkModelStore.getSdkModel().getUnregisteredNovoPen();
        if (unregisteredNovoPen != null) {
            // The unregistered slot is cleared only after the save succeeds; on a failed save the
            // pen stays in the model so the call can be retried.
            saveNovoPen(unregisteredNovoPen, () -> {
                discardUnregisteredNovoPen();
                loadRegisteredNovoPens(REGISTERED_NOVO_PEN_CREATED, null);
            });
        }
    }

    /**
     * Queued under SAVING_NOVO_PEN. onSaved runs on the executor thread and only after the save
     * succeeds; callers use it to queue the reload that refreshes the model.
     */
    private void saveNovoPen(NovoPenNfc novoPenNfc, Runnable onSaved) {
        ComponentManager.getSdkExecutor().getManagerExecutor().execute(SAVING_NOVO_PEN, () -> {
            try {
                storeManager.save(novoPenNfc);
                onSaved.run();
            } catch (StoreException e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Error saving NovoPen", e));
                sdkModelStore.notifyError(new SdkError("FAILED saving NovoPen", e, SAVING_NOVO_PEN_FAILED));
            }
        });
    }

    @Override
    public void startNfcScan(Activity activity, ScanFilter scanFilter) {
        startNfcScan(activity, scanFilter, (Bundle) null);
    }

    @Override
    public void startNfcScan(Activity activity, ScanFilter scanFilter, long timeNow) {
        startNfcScan(activity, scanFilter, (Bundle) null, timeNow);
    }

    @Override
    public void startNfcScan(Activity activity, ScanFilter scanFilter, Bundle extras) {
        // System::currentTimeMillis is a live clock, while the long overloads wrap a constant.
        startNfcScan(activity, scanFilter, extras, System::currentTimeMillis);
    }

    @Override
    public void startNfcScan(Activity activity, ScanFilter scanFilter, Bundle extras, long timeNow) {
        startNfcScan(activity, scanFilter, extras, () -> timeNow);
    }

    private void startNfcScan(Activity activity, ScanFilter scanFilter, Bundle extras, TimeNowProvider clock) {
        // A null adapter makes the call a no-op: reader mode is not enabled, no error is reported
        // and the state stays as it was.
        NfcAdapter nfcAdapter = ComponentManager.getNfcAdapter();
        if (nfcAdapter != null) {
            // Each tag read asks the clock: a given time stays the same for every tag of this scan,
            // and with no given time each tag takes System.currentTimeMillis() when discovered.
            NfcAdapter.ReaderCallback callback = tag -> onNfcTagDiscovered(tag, scanFilter, clock.getCurrentUtcMillis());

            DebugExecutor.execute(() -> Log.d(TAG, "Enable NFC Reader"));
            // Reader mode polls only NFC-A and skips the NDEF check; extras go straight to the
            // platform call.
            nfcAdapter.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, extras);

            sdkModelStore.onNewNfcState(NfcState.LISTENING);
        }
    }

    @Override
    public void stopNfcScan(Activity activity) {
        NfcAdapter nfcAdapter = ComponentManager.getNfcAdapter();
        if (nfcAdapter != null) {
            DebugExecutor.execute(() -> Log.d(TAG, "Disable NFC Reader"));
            // Disables reader mode and sets IDLE; with a null adapter nothing happens.
            nfcAdapter.disableReaderMode(activity);

            sdkModelStore.onNewNfcState(NfcState.IDLE);
        }
    }

    /**
     * Scan-path counterpart of the private synchronize: the ScanFilter also sees whether the pen
     * is registered, sessionBegin is signalled first, and registered and unregistered pens are
     * handled differently. A null tag is only logged.
     */
    private void onNfcTagDiscovered(Tag tag, ScanFilter scanFilter, long timeNow) {
        TimeNowProviderImpl timeNowProvider = new TimeNowProviderImpl(timeNow);

        DebugExecutor.execute(() -> Log.d(TAG, "onTagDiscovered: " + scanFilter));
        if (tag == null) {
            DebugExecutor.execute(() -> Log.d(TAG, "tag is null"));
        } else if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError("Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens", REGISTERED_NOVO_PENS_NOT_LOADED));
        } else {
            IsoDep isoDep = ComponentManager.getIsoDepFromTag(tag);
            if (null != isoDep) {
                sdkModelStore.onNewNfcState(NfcState.CONNECTED);
                NovoPenSession novoPenSession = ComponentManager.createNovoPenSession(isoDep);
                try {
                    // sessionBegin reaches the model before connect, so it is signalled even when
                    // the connection then fails.
                    sdkModelStore.sessionBegin("sessionBegin");
                    long startTime = System.currentTimeMillis();

                    novoPenSession.connect();

                    NovoPenNfc novoPenNfc = novoPenSession.associate(timeNowProvider);
                    logNovoPen(novoPenNfc);

                    final NovoPen registeredNovoPen = sdkModelStore.getSdkModel().getRegisteredNovoPenBySystemId(novoPenNfc.getSystemId());
                    final boolean registered = registeredNovoPen != null;
                    // The filter gets both the systemId and the registration status, e.g. it can
                    // accept a pen only because it is already registered.
                    final boolean acceptedByFilter = scanFilter.validateResult(novoPenNfc.getSystemId(), registered);

                    if (acceptedByFilter) {
                        // With includeDoseLog the dose-log result replaces the associated pen and
                        // is published first as UNREGISTERED_NOVO_PEN_DISCOVERED_NEW; an
                        // unregistered pen is then published again below as
                        // UNREGISTERED_NOVO_PEN_DISCOVERED.
                        if (scanFilter.includeDoseLog) {
                            novoPenNfc = novoPenSession.getDoseLog(registeredNovoPen, timeNowProvider);
                            logNovoPen(novoPenNfc);

                            sdkModelStore.onNewUnregisteredNovoPen(novoPenNfc, UNREGISTERED_NOVO_PEN_DISCOVERED_NEW);
                        }

                        final long endTime = System.currentTimeMillis();
                        DebugExecutor.execute(() -> Log.d(TAG, "Download time: " + (endTime - startTime)));
                        // Registered pens are saved and reloaded straight away; unregistered ones
                        // stay only in the model until saveUnregisteredNovoPen persists them.
                        if (registered) {
                            // novoPenNfc is reassigned above, so the lambda needs this effectively
                            // final copy.
                            NovoPenNfc finalNovoPenNfc = novoPenNfc;
                            saveNovoPen(novoPenNfc, () -> loadRegisteredNovoPens(REGISTERED_NOVO_PEN_UPDATED, finalNovoPenNfc));
                        } else {
                            sdkModelStore.onNewUnregisteredNovoPen(novoPenNfc, UNREGISTERED_NOVO_PEN_DISCOVERED);
                        }
                    } else {
                        sdkModelStore.notifyError(new SdkError("Novo Pen found but is not included in the filter", FILTER_DOES_NOT_MATCH));
                    }

                } catch (TagLostException e) {
                    sdkModelStore.notifyError(new SdkError("TAG lost try again", TAG_LOST));
                } catch (SdkError error) {
                    sdkModelStore.notifyError(error);
                } catch (ApduException apduException) {
                    sdkModelStore.notifyError(new SdkError("APDU exception", apduException));
                } catch (Exception e) {
                    DebugExecutor.execute(() -> Log.e(TAG, "Unexpected NCF error", e));
                    sdkModelStore.notifyError(new SdkError("Unknown error", e, UNKNOWN));
                } finally {
                    try {
                        novoPenSession.close();
                    } catch (IOException e) {
                        DebugExecutor.execute(() -> Log.e(TAG, "Error closing connection", e));
                    }

                    sdkModelStore.onNewNfcState(NfcState.LISTENING);
                }
            }
        }
    }

    /**
     * The pen text comes from its toString and is logged only when DebugExecutor runs the task.
     */
    private void logNovoPen(NovoPen novoPen) {
        DebugExecutor.execute(() -> Log.d(TAG, "NovoPen: " + novoPen));
    }

    @Override
    public void subscribe(SdkModelConsumer sdkModelUpdater) {
        // Subscribers are handed the main-thread executor, so model updates reach them on the main
        // thread.
        sdkModelStore.subscribe(sdkModelUpdater, ComponentManager.getSdkExecutor().getMainThreadExecutor());
    }

    @Override
    public void unsubscribe(SdkModelConsumer sdkModelUpdater) {
        sdkModelStore.unsubscribe(sdkModelUpdater);
    }

    @Override
    public void reloadRegisteredNovoPens() {
        // Same load the constructor queues, with no pen attached.
        loadRegisteredNovoPens(REGISTERED_NOVO_PENS_LOADED, null);
    }

    @Override
    public void deleteAll() {
        // Unlike the other writes there is no initialization guard; storage is wiped and the
        // reload is tagged STORAGE_DELETED.
        ComponentManager.getSdkExecutor().getManagerExecutor().execute(DELETING_LOCAL_STORAGE, () -> {
            try {
                storeManager.deleteAll();
                loadRegisteredNovoPens(STORAGE_DELETED, null);
            } catch (StoreException e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Error deleting storage", e));
                sdkModelStore.notifyError(new SdkError("FATAL error. If it continuous then reinstall might be the only solution.", e, FAILED_DELETING_STORAGE));
            }
        });
    }

    /**
     * Filter used by the private synchronize; it receives the pen returned by associate, which it
     * must handle being null.
     */
    private interface NovoPenValidator {
        boolean validate(NovoPen scannedNovoPen);
    }
}
