package com.pelbera.digitalhealth.novopen.sdk.manager;

import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel.ManagerState;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel.NfcState;
import com.pelbera.digitalhealth.novopen.sdk.SdkModelConsumer;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenNfc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Holds the SDK's state. A new subscriber is handed a snapshot of it once the registered pens are
 * loaded, and each change of pens or NFC state hands one to every subscriber, on that subscriber's executor; errors and
 * session starts go to them the same way. Working and idle only mark the state and are seen with
 * the next change.
 */
class SdkModelStore {

    static final SdkModelStore INSTANCE = new SdkModelStore();

    private final Map<SdkModelConsumer, Executor> subscribers = new ConcurrentHashMap<>();

    private NfcState nfcState = NfcState.IDLE;
    private ManagerState state = ManagerState.IDLE;
    private NovoPen discoveredNovoPen;
    private NovoPenNfc unregisteredNovoPen;
    private NovoPen latestSynchronizedNovoPen;
    private List<NovoPenNfc> registeredNovoPens = Collections.emptyList();
    private boolean initialized;
    private Action latestAction;

    synchronized SdkModelNfc getSdkModel() {
        return new SdkModelNfc(nfcState, state, discoveredNovoPen, unregisteredNovoPen, latestSynchronizedNovoPen,
                registeredNovoPens, initialized, latestAction);
    }

    synchronized void onManagerWorking(Action action) {
        state = ManagerState.WORKING;
        latestAction = action;
    }

    synchronized void onManagerIdle() {
        state = ManagerState.IDLE;
    }

    /**
     * novoPen, when given, is the pen whose synchronization caused the reload.
     */
    void onRegisteredNovoPensLoaded(List<NovoPenNfc> registeredDevices, Action action, NovoPen novoPen) {
        SdkModelNfc model;
        synchronized (this) {
            registeredNovoPens = Collections.unmodifiableList(new ArrayList<>(registeredDevices));
            initialized = true;
            latestAction = action;
            if (novoPen != null) {
                latestSynchronizedNovoPen = novoPen;
            }
            model = getSdkModel();
        }
        publish(model);
    }

    void onLoadingRegisteredNovoPensFails(StoreException e, Action action) {
        synchronized (this) {
            latestAction = action;
        }
        notifyError(new SdkError("FAILED loading registered NovoPens", e, SdkError.Code.FAILED_LOADING_REGISTERED_NOVO_PENS));
    }

    /**
     * A null pen clears the pending unregistered pen.
     */
    void onNewUnregisteredNovoPen(NovoPenNfc novoPen, Action action) {
        SdkModelNfc model;
        synchronized (this) {
            unregisteredNovoPen = novoPen;
            if (novoPen != null) {
                discoveredNovoPen = novoPen;
            }
            latestAction = action;
            model = getSdkModel();
        }
        publish(model);
    }

    void onNewNfcState(NfcState newNfcState) {
        SdkModelNfc model;
        synchronized (this) {
            nfcState = newNfcState;
            latestAction = Action.NFC_STATE_CHANGED;
            model = getSdkModel();
        }
        publish(model);
    }

    void sessionBegin(String sessionId) {
        subscribers.forEach((consumer, executor) -> executor.execute(() -> consumer.sessionBegin(sessionId)));
    }

    void notifyError(SdkError error) {
        subscribers.forEach((consumer, executor) -> executor.execute(() -> consumer.onError(error)));
    }

    void subscribe(SdkModelConsumer consumer, Executor executor) {
        subscribers.put(consumer, executor);
        SdkModelNfc model = getSdkModel();
        // Before that, onRegisteredNovoPensLoaded hands it the pens.
        if (model.isInitialized()) {
            executor.execute(() -> consumer.accept(model));
        }
    }

    void unsubscribe(SdkModelConsumer consumer) {
        subscribers.remove(consumer);
    }

    private void publish(SdkModelNfc model) {
        subscribers.forEach((consumer, executor) -> executor.execute(() -> consumer.accept(model)));
    }
}
