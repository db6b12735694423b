/*
 * Provides one process-wide coroutine scope on the default dispatcher, with every coroutine
 * launched in it parented to a single shared Job.
 */
package com.talmeria.xlib.util

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class SDKScope : CoroutineScope {

    private val job = Job()

    companion object {
        private var scope:SDKScope? = null

        fun instance(): SDKScope {
            // Created on the first call and returned unchanged afterwards.
            return scope ?: SDKScope().also { scope = it }
        }
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job
}
