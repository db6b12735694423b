/*
 * Request callbacks: onSuccess gets the raw nullable result and may throw JSONException, and
 * onFailure gets a code and a message.
 */
package com.talmeria.xlib.net.http

import org.json.JSONException

interface RequestCallback {
    @Throws(JSONException::class)
    fun onSuccess(result: String?)
    fun onFailure(code: Int, msg: String?)
}
