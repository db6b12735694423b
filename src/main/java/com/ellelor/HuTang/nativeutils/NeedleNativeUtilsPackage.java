/*
 * Registers the NeedleNativeUtils module with React Native; MainApplication adds this package by
 * hand to its package list.
 */
package com.ellelor.HuTang.nativeutils;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NeedleNativeUtilsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is built for each React context passed in.
        return Arrays.<NativeModule>asList(new NeedleNativeUtils(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Only the module is provided, with no native views.
        return Collections.emptyList();
    }
}
