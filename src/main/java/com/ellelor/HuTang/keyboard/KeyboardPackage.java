package com.ellelor.HuTang.keyboard;

import com.ellelor.HuTang.EmptyReactPackage;

/**
 * Registered by MainApplication; this repository holds no module for it, so it adds none.
 */
public class KeyboardPackage extends EmptyReactPackage {
}
