package com.pelbera.digitalhealth.novopen.sdk;

import android.util.Log;

/**
 * Runs debug work (logging) only while debug logging is on for the tag "NovoPenSdk"
 * (adb shell setprop log.tag.NovoPenSdk DEBUG).
 */
public final class DebugExecutor {
    private static final String TAG = "NovoPenSdk";

    private DebugExecutor() {
    }

    public static void execute(Runnable runnable) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            runnable.run();
        }
    }
}
