package com.ellelor.HuTang.weitai

import java.lang.ref.WeakReference

/** Matches weak refs whose module has already been collected. */
internal object ClearedWeakRefPredicate : (WeakReference<WeitaiModule>) -> Boolean {
    /**
     * True only once the module has been garbage collected; a live module gives false.
     */
    override fun invoke(ref: WeakReference<WeitaiModule>): Boolean = ref.get() == null
}
