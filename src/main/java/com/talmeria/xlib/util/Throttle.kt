package com.talmeria.xlib.util

import com.talmeria.xlib.CGMManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs a block after a quiet delay on the main scope; a new block under the same id before then
 * replaces the pending one, so a burst acts once.
 */
class Throttle private constructor() {
    companion object {
        private val throttle = Throttle()

        fun instance(): Throttle = throttle
    }

    private val jobs = HashMap<Int, Job>()

    @Synchronized
    fun emit(delayMillis: Long, id: Int, block: () -> Unit) {
        jobs[id]?.cancel()
        jobs[id] = CGMManager.mainScope.launch {
            delay(delayMillis)
            block()
        }
    }
}
