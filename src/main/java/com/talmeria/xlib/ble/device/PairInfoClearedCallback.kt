/*
 * Wraps an optional callback as a Boolean listener that ignores the flag.
 */
package com.talmeria.xlib.ble.device

internal class PairInfoClearedCallback(private val callback: (() -> Unit)?) : (Boolean) -> Unit {
    override fun invoke(cleared: Boolean) {
        callback?.invoke()
    }
}
