package com.pelbera.digitalhealth.novopen.sdk.manager;

import java.util.concurrent.Executor;

/**
 * The threads the SDK works on.
 */
interface SdkExecutor {

    /** Runs on the main (UI) thread; subscribers are called here. */
    Executor getMainThreadExecutor();

    /** Runs the manager's storage work one task at a time. */
    ActionExecutor getManagerExecutor();

    Executor getStoreExecutor();
}
