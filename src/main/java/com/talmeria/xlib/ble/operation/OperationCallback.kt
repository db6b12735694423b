package com.talmeria.xlib.ble.operation

/**
 * Outcome of an asynchronous device operation; failures carry a numeric code.
 */
interface OperationCallback {

    /**
     * the operation is succeed
     */
    fun onSuccess()

    /**
     * the operation is failed
     * @param code error code
     */
    fun onFailure(code: Int) {
        onFailure(code, null)
    }

    /**
     * the operation is failed, with a message; each form reaches the other, so an implementation
     * overrides one of them
     */
    fun onFailure(code: Int, msg: String?) {
        onFailure(code)
    }
}
