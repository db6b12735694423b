/*
 * Registers MyIntentModule with React Native and adds no view managers; the module gets the React
 * application context passed in when React Native asks this package for its native modules.
 */
package com.ellelor.HuTang.MyIntent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MyIntentPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
          new MyIntentModule(reactContext)

        );
    }
}
