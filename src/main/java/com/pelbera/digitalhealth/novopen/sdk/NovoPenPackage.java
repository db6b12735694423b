/*
 * Registers NovoPenModule as the one native module and supplies no view managers, so JavaScript
 * reaches the pen bridge only through the module name NovoPenBridgeModule.
 */
package com.pelbera.digitalhealth.novopen.sdk;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NovoPenPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Creates a new module instance each time React builds the native modules for a context.
        return Arrays.<NativeModule>asList(
                new NovoPenModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
