package com.talmeria.xlib.ble.operation

/**
 * Adds progress reports before the final onSuccess or onFailure.
 */
interface NewSensorCallback : OperationCallback {
    /**
     * the operation progress
     * @param progress progress
     */
    fun onProgress(progress: Int)
}
