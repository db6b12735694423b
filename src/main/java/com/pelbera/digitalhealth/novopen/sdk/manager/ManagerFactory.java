package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.app.Activity;

import com.pelbera.digitalhealth.novopen.sdk.Manager;

import java.io.File;

/**
 * Builds the manager on the app's context, keeping registered pens in the app's files.
 */
public final class ManagerFactory {

    static final String STORE_FILE_NAME = "registered_novopens";

    private ManagerFactory() {
    }

    public static Manager getManager(Activity activity) {
        ComponentManager.setContext(activity.getApplicationContext());
        StoreManagerFile.instance = new StoreManagerFile<>(new File(activity.getFilesDir(), STORE_FILE_NAME));
        return new SdkManager();
    }
}
