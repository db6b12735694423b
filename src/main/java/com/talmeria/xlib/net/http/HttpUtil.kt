/*
 * Posts JSON through one shared OkHttp client and sends every outcome back through
 * CGMManager.mainScope, so callbacks never run on OkHttp's worker threads.
 */
package com.talmeria.xlib.net.http

import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.util.LogUtil
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException

/**
 * Requests to the SDK's server; the reply reaches the callback on the main thread: the body when
 * the status is 2xx, else the status (or -1 when no reply came) and its message.
 */
object HttpUtil {
    /**
     * One client for all calls, so OkHttp's connection and thread pools are shared.
     */
    private val client = OkHttpClient()

    fun postAsync(url: String, json: String, callback: RequestCallback) {
        enqueue(Request.Builder().url(url).post(json.toRequestBody("application/json; charset=utf-8".toMediaType())).build(), callback)
    }

    private fun enqueue(request: Request, callback: RequestCallback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // -1 stands for no HTTP status, because the call failed before any reply came.
                CGMManager.mainScope.launch { callback.onFailure(-1, e.message) }
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // The body is read and the response closed on the OkHttp thread, before the switch
                // to the main scope. A body can be read only once, and a missing body gives null.
                val body = response.use { it.body?.string() }
                CGMManager.mainScope.launch {
                    if (code in 200..299) {
                        try {
                            callback.onSuccess(body)
                        } catch (e: JSONException) {
                            LogUtil.eAiDEX("${request.url} reply unreadable: ${e.message}")
                        }
                    } else {
                        // A non-2xx status, for example 404, goes to onFailure with its status
                        // message, and the body read above is dropped.
                        callback.onFailure(code, response.message)
                    }
                }
            }
        })
    }
}
