/*
 * Turns the HTTP response of a device authentication request into an OperationCallback result. The
 * outer JSON code must be 1 and the nested data object must carry code 200 for success. Inner code
 * 10003 maps to failure 117, 10013 to 120 and any other inner code to 117. A missing data object,
 * another outer code or a failed request gives 118.
 */
package com.talmeria.xlib.ble

import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.net.http.RequestCallback
import org.json.JSONObject

/** 设备认证回调*/
public class DeviceAuthCallback(private val callback: OperationCallback) : RequestCallback {
    override fun onSuccess(result: String?) {
        // A null body returns without calling the callback, so the caller gets neither success nor
        // failure.
        if (result == null) {
            return
        }
        callback.let { callback ->
            var equeseJson = JSONObject(result)
            // The outer code is checked before the nested one; optInt yields 0 when the key is
            // absent, so a body without it takes the 118 branch.
            if (equeseJson.optInt("code") == 1) {
                var eqDataJson = equeseJson.optJSONObject("data")
                if (eqDataJson != null) {
                    if (eqDataJson.optInt("code") == 200) {
                        callback.onSuccess()
                    } else if (eqDataJson.optInt("code") == 10003) {
                        callback.onFailure(117)
                    } else if (eqDataJson.optInt("code") == 10013) {
                        callback.onFailure(120)
                    } else {
                        callback.onFailure(117)
                    }
                } else {
                    callback.onFailure(118)
                }
            } else {
                callback.onFailure(118)
            }
        }
    }

    override fun onFailure(code: Int, msg: String?) {
        callback.onFailure(118)
    }
}
