/*
 * The fields hold the values that SdkModelStore.getSdkModel copies under the store's lock, and the
 * SdkModel queries answer from them unchanged. A registered pen is found by scanning the list, and
 * the pen list handed out is a fresh copy, so callers see NovoPen rather than the NFC type.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenNfc;

import java.util.ArrayList;
import java.util.List;

/**
 * One unchanging snapshot of the SDK's state, as {@link SdkModelStore} hands it out.
 */
class SdkModelNfc implements SdkModel {

    private final NfcState nfcState;
    private final ManagerState state;
    /**
     * Stays set after the store clears the pending unregistered pen with null.
     */
    private final NovoPen discoveredNovoPen;
    private final NovoPenNfc unregisteredNovoPen;
    private final NovoPen latestSynchronizedNovoPen;
    /**
     * This is the store's unmodifiable list, which the store replaces on each reload, so this
     * snapshot keeps the pens of its own moment.
     */
    private final List<NovoPenNfc> registeredNovoPens;
    /**
     * False until the registered pens are first loaded; SdkModelStore.subscribe sends no model
     * before then.
     */
    private final boolean initialized;
    private final Action latestAction;

    SdkModelNfc(NfcState nfcState, ManagerState state, NovoPen discoveredNovoPen, NovoPenNfc unregisteredNovoPen,
                NovoPen latestSynchronizedNovoPen, List<NovoPenNfc> registeredNovoPens, boolean initialized, Action latestAction) {
        this.nfcState = nfcState;
        this.state = state;
        this.discoveredNovoPen = discoveredNovoPen;
        this.unregisteredNovoPen = unregisteredNovoPen;
        this.latestSynchronizedNovoPen = latestSynchronizedNovoPen;
        this.registeredNovoPens = registeredNovoPens;
        this.initialized = initialized;
        this.latestAction = latestAction;
    }

    /**
     * Null when no registered pen has this system id.
     */
    NovoPenNfc getRegisteredNovoPenNfcBySystemId(long systemId) {
        // The first match wins: with pens of ids 5 and 9, asking for 9 returns the second and
        // asking for 7 returns null.
        for (NovoPenNfc novoPen : registeredNovoPens) {
            if (novoPen.getSystemId() == systemId) {
                return novoPen;
            }
        }
        return null;
    }

    @Override
    public NovoPen getRegisteredNovoPenBySystemId(long systemId) {
        return getRegisteredNovoPenNfcBySystemId(systemId);
    }

    @Override
    public List<NovoPen> getRegisteredNovoPens() {
        // Copying widens the NovoPenNfc elements to NovoPen, which casting the list could not do.
        return new ArrayList<>(registeredNovoPens);
    }

    @Override
    public NfcState getNfcState() {
        return nfcState;
    }

    @Override
    public ManagerState getState() {
        return state;
    }

    @Override
    public NovoPen getDiscoveredNovoPen() {
        return discoveredNovoPen;
    }

    @Override
    public NovoPenNfc getUnregisteredNovoPen() {
        return unregisteredNovoPen;
    }

    @Override
    public NovoPen getLatestSynchronizedNovoPen() {
        return latestSynchronizedNovoPen;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Action getLatestAction() {
        return latestAction;
    }
}
