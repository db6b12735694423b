/*
 * Bridges the MiPush SDK to React Native JavaScript under the module name "MIPush". One instance
 * is kept through getInstance. Its constructor stores the context in the static context field,
 * which getNotificationType uses for preferences. mipushInit registers the app and sends the SDK's
 * logging to logcat. The other bridge methods pass their arguments to MiPushClient with a null
 * category, and getRegId and getNotificationType answer through JS callbacks.
 */
package com.ellelor.HuTang.mipush;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.ellelor.HuTang.util.Constants;
import com.ellelor.HuTang.util.SharedPreferencesUtils;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MipushModule extends ReactContextBaseJavaModule {
    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    /**
     * Static, so getNotificationType always reads preferences through the context of the one
     * instance; it is set only in the constructor.
     */
    protected static ReactApplicationContext context = null;
    private static MipushModule instance = null;
    private MipushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    /**
     * The instance is created only on the first call with a non-null context. Later calls return
     * it whatever context they pass, and a null context before any creation returns null.
     */
    public static MipushModule getInstance(ReactApplicationContext reactApplicationContext) {
        if(instance == null && reactApplicationContext != null) {
            instance = new MipushModule(reactApplicationContext);
        }
        return instance;
    }

    public Activity getReactCurrentActivity() {
        return getReactApplicationContext().getCurrentActivity();
    }

    public void sendEvent(String eventName, Object value) {
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, value);
    }

    @ReactMethod
    public void getNotificationType(final Callback successCallback, final Callback failCallback) {
        try{
            // The "" default makes getParam take its String branch, and "" comes back when nothing
            // is stored.
            String str = (String) SharedPreferencesUtils.getParam(context, Constants.SP_KEY_NOTIFICATION_EXTRA_CONTENT, "");
            successCallback.invoke(str);
            // The key is removed after the callback, so stored content is handed over once and the
            // next call gets "".
            SharedPreferencesUtils.clear(context, Constants.SP_KEY_NOTIFICATION_EXTRA_CONTENT);
        } catch (Error error) {
            failCallback.invoke(error.getMessage());
        }
    }

    @ReactMethod
    public void mipushInit() {
        Log.e("issue-1","initialize");
        MiPushClient.registerPush(getReactApplicationContext(), APP_ID, APP_KEY);
        // Forwards each SDK log line, with its Throwable when one is given, to logcat at debug
        // level under TAG_mipush; the tag the SDK offers is ignored.
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d("TAG_mipush", content, t);
            }

            @Override
            public void log(String content) {
                Log.d("TAG_mipush", content);
            }
        };
        Logger.setLogger(getReactApplicationContext(), newLogger);
    }

    @ReactMethod
    public void setAlias(String alias) {
        MiPushClient.setAlias(getReactApplicationContext(), alias, null);
    }

    @ReactMethod
    public void unsetAlias(String alias) {
        MiPushClient.unsetAlias(getReactApplicationContext(), alias, null);
    }

    @ReactMethod
    public void subscribe(String topic) {
        MiPushClient.subscribe(getReactApplicationContext(), topic, null);
    }

    @ReactMethod
    public void unsubscribe(String topic) {
        MiPushClient.unsubscribe(getReactApplicationContext(), topic, null);
    }

    @ReactMethod
    public void setAccount(String account) {
        MiPushClient.setUserAccount(getReactApplicationContext(), account, null);
    }

    @ReactMethod
    public void unsetAccount(String account) {
        MiPushClient.unsetUserAccount(getReactApplicationContext(), account, null);
    }

    @ReactMethod
    public void setAcceptTime(int startHour, int startMin, int endHour, int endMin) {
        // The start and end hour/minute pairs are passed through unchanged; no range check happens
        // here.
        MiPushClient.setAcceptTime(getReactApplicationContext(), startHour, startMin, endHour, endMin, null);
    }

    @ReactMethod
    public void pausePush() {
        MiPushClient.pausePush(getReactApplicationContext(), null);
    }

    @ReactMethod
    public void resumePush() {
        MiPushClient.resumePush(getReactApplicationContext(), null);
    }

    @ReactMethod
    public void clearAllNotification() {
        MiPushClient.clearNotification(getReactApplicationContext());
    }

    @ReactMethod
    public void getRegId(final Callback callback) {
        // Read synchronously and passed to the callback as returned.
        String regID = MiPushClient.getRegId(getReactApplicationContext());
        callback.invoke(regID);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.MIPush.
        return "MIPush";
    }
}
