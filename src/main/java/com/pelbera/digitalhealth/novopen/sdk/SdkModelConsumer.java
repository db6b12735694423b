package com.pelbera.digitalhealth.novopen.sdk;

import java.util.function.Consumer;

/**
 * Models arrive through the inherited accept method.
 */
public interface SdkModelConsumer extends Consumer<SdkModel> {

    void sessionBegin(String sessionId);

    /**
     * Called on error.
     *
     * @param error an instance of {@link SdkError}
     */
    void onError(SdkError error);
}
