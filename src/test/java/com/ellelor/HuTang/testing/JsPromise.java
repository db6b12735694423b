package com.ellelor.HuTang.testing;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;

/**
 * JS's end of one promise. PromiseImpl puts a rejection into a JNI-backed map, which is empty on
 * the JVM, so this records the code and message itself.
 */
public class JsPromise extends PromiseImpl {
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    public JsPromise() {
        super(null, null);
    }

    @Override
    public void resolve(Object value) {
        settled = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        settled = true;
        this.code = code;
        this.message = message;
    }
}
