/*
 * Singleton that hands out three executors. The main-thread executor posts to Android's main
 * Looper. The store executor runs tasks one at a time on its own thread. The manager action
 * executor runs each action on a separate single thread and brackets it with SdkModelStore working
 * and idle calls. On both background executors, tasks run in submission order and never overlap.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.os.Handler;
import android.os.Looper;

import com.pelbera.digitalhealth.novopen.sdk.SdkModel;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SdkExecutorImpl implements SdkExecutor {

    /**
     * Created eagerly when the class loads, together with both background threads.
     */
    static final SdkExecutor INSTANCE = new SdkExecutorImpl();

    private final Executor mainThreadExecutor;
    private final ExecutorService sdkStoreExecutor;
    private final ActionExecutor sdkManagerExecutor;

    private SdkExecutorImpl() {
        mainThreadExecutor = new MainThreadExecutor();
        // A single thread means store tasks run one after another, even though callers only see a
        // plain Executor.
        sdkStoreExecutor = Executors.newSingleThreadScheduledExecutor();
        sdkManagerExecutor = new ManagerActionExecutor();
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public ActionExecutor getManagerExecutor() {
        return sdkManagerExecutor;
    }

    @Override
    public Executor getStoreExecutor() {
        return sdkStoreExecutor;
    }

    private static class ManagerActionExecutor implements ActionExecutor {

        private final ExecutorService internalExecutor;
        private final SdkModelStore sdkModelStore;

        private ManagerActionExecutor() {
            // With one thread, one action's working and idle calls can never interleave with
            // another action's.
            internalExecutor = Executors.newSingleThreadExecutor();
            sdkModelStore = SdkModelStore.INSTANCE;
        }

        @Override
        public void execute(final SdkModel.Action action, final Runnable runnable) {
            // A null runnable queues nothing and leaves the manager state unchanged.
            if (runnable != null) {
                // Working while the runnable runs, idle once it ends, even if it throws.
                internalExecutor.execute(() -> {
                    sdkModelStore.onManagerWorking(action);
                    try {
                        // An exception still leaves the task after onManagerIdle runs, on the
                        // executor thread rather than to the caller.
                        runnable.run();
                    } finally {
                        sdkModelStore.onManagerIdle();
                    }
                });
            }
        }
    }

    private static class MainThreadExecutor implements Executor {

        private final Handler mainThreadHandler;

        private MainThreadExecutor() {
            // Bound to the main Looper, so posted runnables run on the Android main thread in post
            // order.
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(final Runnable runnable) {
            if (runnable != null) {
                // Always queues the runnable, even when called from the main thread, so it never
                // runs inline.
                mainThreadHandler.post(runnable);
            }
        }
    }

}
