/*
 * Each time React Native asks for native modules, this builds a new GlucoseDbModule on the given
 * context, and it supplies no view managers.
 */
package com.ellelor.HuTang.database

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GlucoseDbPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        // The declared return type lets mutableListOf infer NativeModule as its element type.
        return mutableListOf(GlucoseDbModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return mutableListOf()
    }
}
