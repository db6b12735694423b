package com.ellelor.HuTang;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Release form of the Flipper setup: developer support is off, so there is nothing to start.
 */
public class ReactNativeFlipper {
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
