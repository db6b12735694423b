package com.pelbera.digitalhealth.novopen.sdk.manager;

import com.pelbera.digitalhealth.novopen.sdk.SdkModel;

/**
 * Runs a task of the manager, telling the model which action it works on.
 */
interface ActionExecutor {
    void execute(SdkModel.Action action, Runnable runnable);
}
