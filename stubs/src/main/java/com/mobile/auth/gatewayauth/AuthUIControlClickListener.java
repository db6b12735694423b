package com.mobile.auth.gatewayauth;

import android.content.Context;

/**
 * Stand-in for the carrier one-tap sign-in service's listener for taps on its sign-in page: a
 * control code, the page, and a JSON payload.
 */
public interface AuthUIControlClickListener {

    void onClick(String code, Context context, String json);
}
