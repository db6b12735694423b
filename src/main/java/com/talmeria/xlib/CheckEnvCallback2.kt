/*
 * A no-argument lambda that reports failure code 114 to the callback and sets the caller's shared
 * pass flag to false.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.OperationCallback
import kotlin.jvm.internal.Ref

internal class CheckEnvCallback2(private val callback:OperationCallback, private val pass: Ref.BooleanRef):()->Unit{

    override fun invoke() {
        invokeFailure()
    }

    private fun invokeFailure(){
        this.callback.onFailure(114)
        pass.element = false
    }
}
