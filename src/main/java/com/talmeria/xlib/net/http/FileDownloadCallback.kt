/*
 * Suspending callbacks that receive the downloaded file, or a nullable failure message.
 */
package com.talmeria.xlib.net.http

import java.io.File

interface FileDownloadCallback {
    suspend fun onSuccess(file: File)
    /**
     * 失败回调
     */
    suspend fun onFailure(msg: String?)
}
