package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenSession;

/**
 * Where the manager gets its components: executors, the NFC adapter and pen sessions.
 */
final class ComponentManager {

    private static Context context;

    private ComponentManager() {
    }

    static void setContext(Context context) {
        ComponentManager.context = context;
    }

    static SdkExecutor getSdkExecutor() {
        return SdkExecutorImpl.INSTANCE;
    }

    /**
     * Null when the tag does not speak ISO-DEP.
     */
    static IsoDep getIsoDepFromTag(Tag tag) {
        return IsoDep.get(tag);
    }

    static NovoPenSession createNovoPenSession(IsoDep isoDep) {
        return NovoPenSession.newSession(isoDep);
    }

    /**
     * Null on a phone without NFC.
     */
    static NfcAdapter getNfcAdapter() {
        return NfcAdapter.getDefaultAdapter(context);
    }
}
