/*
 * Lets only the first reply through to the JS callback, using a passed-in flag, and clears the
 * timeout handler before invoking.
 */
package com.ellelor.HuTang.weitai

import android.os.Handler
import com.facebook.react.bridge.Callback
import java.util.concurrent.atomic.AtomicBoolean

/** Replies at most once and cancels the pending timeout. */
class CalibrateReplyHandler(
    private val replied: AtomicBoolean,
    private val timeoutHandler: Handler,
    private val callback: Callback,
) : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        // compareAndSet makes only the first call win, and every later call returns without
        // touching the callback.
        if (!replied.compareAndSet(false, true)) {
            return
        }
        // Passing null removes every pending callback and message on this handler, not only the
        // timeout.
        timeoutHandler.removeCallbacksAndMessages(null)
        callback.invoke(*args)
    }
}
