/*
 * Shared values for location settings: a request code, two result strings and one static Callback
 * slot.
 */
package com.ellelor.HuTang.util;

import com.facebook.react.bridge.Callback;

/**
 * 常量值
 */

public class ConstValue {

    public final static int REQUEST_CODE_LOCATION_SETTINGS = 120;
    public static final String LOCATION_HAD_OPEN = "LOCATION_HAD_OPEN";
    public static final String LOCATION_DID_NOT_OPEN = "LOCATION_DID_NOT_OPEN";
    public static Callback callbacks;


}
