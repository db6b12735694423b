package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the carrier one-tap sign-in service's listener for a prefetch: the carrier on
 * success, or the carrier and a JSON payload on failure.
 */
public interface PreLoginResultListener {

    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
