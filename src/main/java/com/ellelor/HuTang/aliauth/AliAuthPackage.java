/*
 * Each time React Native asks this package for native modules, it gets a new AliAuthModule built
 * on the context passed in.
 */
package com.ellelor.HuTang.aliauth;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers only AliAuth, and supplies no view managers.
 */
public class AliAuthPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The type witness makes the list a List<NativeModule> rather than a List<AliAuthModule>,
        // which the declared return type would not accept.
        return Arrays.<NativeModule>asList(new AliAuthModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
