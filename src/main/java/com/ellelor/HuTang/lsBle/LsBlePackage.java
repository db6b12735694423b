/*
 * Registers one LsBleModule, built with the given context on each call, as this package's only
 * native module and supplies no view managers, so the package adds a JS-callable API but no UI
 * components.
 */
package com.ellelor.HuTang.lsBle;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LsBlePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new LsBleModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();   // 用于 ReactNative 视图管理器的
  }
}
