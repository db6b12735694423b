/*
 * Read-only view of SDK state that is handed to SdkModelConsumer. It covers the NFC and manager
 * states, the discovered, unregistered and latest synchronized pens, the registered pens,
 * initialization, and the latest action.
 */
package com.pelbera.digitalhealth.novopen.sdk;

import java.util.List;

public interface SdkModel {

    NfcState getNfcState();

    ManagerState getState();

    NovoPen getDiscoveredNovoPen();

    NovoPen getUnregisteredNovoPen();

    NovoPen getLatestSynchronizedNovoPen();

    NovoPen getRegisteredNovoPenBySystemId(long systemId);

    List<NovoPen> getRegisteredNovoPens();

    boolean isInitialized();

    Action getLatestAction();

    /**
     * WORKING is the state while ManagerActionExecutor runs a task. IDLE is the state after the
     * task ends.
     */
    enum ManagerState {
        IDLE,
        WORKING;
    }

    enum NfcState {
        IDLE,
        LISTENING,
        CONNECTED;
    }

    /**
     * Holds both in-progress names, such as SAVING_NOVO_PEN, and completed-event names, such as
     * REGISTERED_NOVO_PEN_CREATED.
     */
    enum Action {
        LOADING_REGISTERED_NOVO_PENS,
        DELETING_REGISTERED_NOVO_PEN,
        PURGING_REGISTERED_NOVOPEN,
        SAVING_NOVO_PEN,
        DELETING_LOCAL_STORAGE,
        REGISTERED_NOVO_PENS_LOADED,
        REGISTERED_NOVO_PEN_DELETED,
        REGISTERED_NOVO_PEN_CREATED,
        REGISTERED_NOVO_PEN_UPDATED,
        UNREGISTERED_NOVO_PEN_DISCOVERED,
        UNREGISTERED_NOVO_PEN_DISCOVERED_NEW,
        NOVO_PEN_DISCOVERED,
        NFC_STATE_CHANGED,
        UNREGISTERED_NOVO_PEN_DISCARDED,
        STORAGE_DELETED;
    }

}
