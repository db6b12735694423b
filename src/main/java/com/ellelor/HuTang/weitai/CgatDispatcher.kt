/*
 * Provides a coroutine dispatcher that runs every submitted task, in order, on one dedicated
 * thread.
 */
package com.ellelor.HuTang.weitai

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object CgatDispatcher {
    // Single daemon thread with a 16 MiB stack.
    val dispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(null, r, "cgat-mtx", 16L * 1024 * 1024).apply { isDaemon = true }
    }.asCoroutineDispatcher()
}
