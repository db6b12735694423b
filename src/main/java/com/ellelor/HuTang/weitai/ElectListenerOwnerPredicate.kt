package com.ellelor.HuTang.weitai

import java.lang.ref.WeakReference

/** Matches weak refs whose module has already been collected. */
internal object ElectListenerOwnerPredicate : (WeakReference<WeitaiModule>) -> Boolean {
    /**
     * Same test as ClearedWeakRefPredicate: true only when ref.get() returns null.
     */
    override fun invoke(ref: WeakReference<WeitaiModule>): Boolean = ref.get() == null
}
