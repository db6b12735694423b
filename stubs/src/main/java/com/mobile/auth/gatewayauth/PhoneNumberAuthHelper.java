package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the carrier one-tap sign-in service's entry point. Nothing talks to a carrier: the
 * device is on no carrier and sign-in is refused, unless a test calls setCarrierForTest. Answers
 * come through the listeners as JSON payloads with these codes: 600000 token handed out, 600001
 * sign-in page shown, 700002 sign-in tapped (to the click listener, with isChecked), and the
 * stand-in's own failures below.
 */
public class PhoneNumberAuthHelper {

    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_PAGE_SHOWN = "600001";
    public static final String CODE_LOGIN_CLICK = "700002";
    /** Stand-in's own failure codes: no carrier, sign-in refused, page closed by the user. */
    public static final String CODE_NO_CARRIER = "600900";
    public static final String CODE_REFUSED = "600901";
    public static final String CODE_CANCEL = "700900";

    static PhoneNumberAuthHelper sInstance;
    private static String sCarrier;
    private static String sToken;

    TokenResultListener tokenListener;
    AuthUIConfig uiConfig;
    final Map<String, AuthRegisterViewConfig> registerViews = new LinkedHashMap<>();
    private AuthUIControlClickListener clickListener;
    private Activity page;

    /** Test hook: the carrier the device is on and the token sign-in hands out (null: none). */
    public static void setCarrierForTest(String carrier, String token) {
        sCarrier = carrier;
        sToken = token;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) sInstance = new PhoneNumberAuthHelper();
        sInstance.tokenListener = listener;
        return sInstance;
    }

    /** No key, no service. */
    public void setAuthSDKInfo(String secret) {
        if (secret == null || secret.isEmpty()) throw new IllegalArgumentException("no SDK key");
    }

    public String getCurrentCarrierName() {
        return sCarrier;
    }

    public void accelerateLoginPage(int overtime, PreLoginResultListener listener) {
        if (sCarrier != null) listener.onTokenSuccess(sCarrier);
        else listener.onTokenFailed(null, ret(CODE_NO_CARRIER, "no carrier", null));
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) {
        registerViews.put(name, config);
    }

    public void removeAuthRegisterViewConfig() {
        registerViews.clear();
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        clickListener = listener;
    }

    /** Opens the sign-in page (LoginAuthActivity), which answers once shown. */
    public void getLoginToken(Context context, int overtime) {
        context.startActivity(new Intent(context, LoginAuthActivity.class));
    }

    public void quitLoginPage() {
        if (page != null) page.finish();
        page = null;
    }

    void pageShown(Activity activity) {
        page = activity;
        tokenListener.onTokenSuccess(ret(CODE_PAGE_SHOWN, "page shown", null));
    }

    void loginClicked(Activity activity, boolean checked) {
        if (clickListener != null) {
            clickListener.onClick(CODE_LOGIN_CLICK, activity, "{\"isChecked\":" + checked + "}");
        }
        if (!checked) return;
        if (sToken != null) tokenListener.onTokenSuccess(ret(CODE_SUCCESS, "success", sToken));
        else tokenListener.onTokenFailed(ret(CODE_REFUSED, "sign-in refused", null));
    }

    void cancelled() {
        tokenListener.onTokenFailed(ret(CODE_CANCEL, "closed by the user", null));
    }

    private static String ret(String code, String msg, String token) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("token", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
