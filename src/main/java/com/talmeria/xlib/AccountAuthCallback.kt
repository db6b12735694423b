/*
 * Turns an auth response into an OperationCallback result. On success it stores the token in
 * shared preferences under "author.token" and reports success; otherwise it forwards a numeric
 * failure code. The response is nested: the outer "code" must be 1, then the "data" object's own
 * "code" must be 200 before its "data" string is taken as the token.
 */
package com.talmeria.xlib

import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.net.http.RequestCallback
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import org.json.JSONException
import org.json.JSONObject

class AccountAuthCallback(private val callback: OperationCallback?) : RequestCallback {
    @Throws(JSONException::class)
    override fun onSuccess(jsonData: String?) {
        if (jsonData != null) {
            var token: String?
            var returnCode: Int
            // Malformed JSON throws JSONException out of onSuccess, so the callback receives no
            // result.
            val json = JSONObject(jsonData)
            returnCode = json.optInt("code")

            if (returnCode == 1) {
                val authData = json.optJSONObject("data")
                if (authData != null) {
                    returnCode = authData.optInt("code")

                    if (returnCode == 200) {
                        token = authData.optString("data")
                        //auth success
                        SharedPreferencesUtils.instance().putStringParam("author.token", token)
                        callback?.onSuccess()
                    }else{
                        callback?.onFailure(4)
                    }
                }else{
                    callback?.onFailure(3)
                }
            }else{
                callback?.onFailure(3)
            }
        }
    }

    override fun onFailure(code: Int, msg: String?) {
        callback?.onFailure(1)
        LogUtil.dAiDEX("CGM_LOG --> init fail, network unavailable")
    }
}
