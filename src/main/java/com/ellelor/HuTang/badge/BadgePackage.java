package com.ellelor.HuTang.badge;

import com.ellelor.HuTang.EmptyReactPackage;

/**
 * Registered by MainApplication; this repository holds no module for it, so it adds none.
 */
public class BadgePackage extends EmptyReactPackage {
}
