package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the carrier one-tap sign-in service's listener for sign-in results: each answer
 * is a JSON payload that model.TokenRet reads.
 */
public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
