/*
 * Emits a named event with a map payload to JavaScript through the given context's
 * RCTNativeAppEventEmitter, the same path MipushModule.sendEvent uses.
 */
package com.ellelor.HuTang.util;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

/**
 * 给js发送事件
 */

public class ReactNativeUtil {

    public static void sendEvent(ReactApplicationContext reactApplicationContext, String eventName, WritableMap value) {
        reactApplicationContext.getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, value);
    }
}
