/*
 * Passes the SDK init outcome to the module's settleInit, tagged with the generation value
 * captured at creation: the error code on failure, "onSuccess" on success.
 */
package com.ellelor.HuTang.weitai

import com.talmeria.xlib.ble.operation.OperationCallback

class InitOperationCallback(
    private val module: WeitaiModule,
    private val gen: Long,
) : OperationCallback {
    override fun onFailure(code: Int) {
        module.settleInit(WeitaiModule.InitState.FAILED, code, gen)
    }

    override fun onFailure(code: Int, msg: String?) {
        onFailure(code)
    }

    override fun onSuccess() {
        module.settleInit(WeitaiModule.InitState.INITIALIZED, "onSuccess", gen)
    }
}
