package com.ellelor.HuTang.honor;

import com.ellelor.HuTang.EmptyReactPackage;

/**
 * Registered by MainApplication; this repository holds no module for it, so it adds none.
 */
public class PushHonorPackage extends EmptyReactPackage {
}
