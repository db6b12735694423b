/*
 * Fetches the list of OTA upgrade resources, checks whether the server has a newer OTA setting
 * than the one recorded locally, and uploads OTA upgrade results. checkOtaResource takes its data
 * from the server when SPKey.IS_USE_NETWORK is set, and otherwise decrypts the otaSetting string
 * passed in; in both cases the list goes back through the callback. getOtaSettingLastUpdateTime
 * compares the server value with SPKey.FLAG_OTA_RESOURCE_VERSION. All three network calls report
 * through callbacks, not return values.
 */
package com.talmeria.xlib.ble.ota

import com.talmeria.xlib.Config
import com.talmeria.xlib.net.http.HttpUtil
import com.talmeria.xlib.net.http.RequestCallback
import com.talmeria.xlib.service.AesUtil
import com.talmeria.xlib.util.LogUtil
import com.talmeria.xlib.util.sp.SPKey
import com.talmeria.xlib.util.sp.SharedPreferencesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object OtaServerApi {
    private val CHECK_OTA_RESOURCE = Config.baseUrl + "/getOtaSettingHistory"
    private val OTA_SETTING_LAST_UPDATE_TIME = Config.baseUrl + "/getOtaSettingLastUpdateTime"
    private val SAVE_OTA_RESULT = Config.baseUrl + "/saveOtaUpdateRecord"

    /**
     * 检查是否有Ota升级资源可用
     */
    suspend fun checkOtaResource(callback: (List<OtaResourceEntity>) -> Unit, otaSetting: String?) {
        // The stored network flag picks the source: the server when it is true, the caller's
        // encrypted otaSetting when it is false.
        if (SharedPreferencesUtils.instance().getBooleanParam(SPKey.IS_USE_NETWORK)) {
            withContext(Dispatchers.IO) {
                val list = ArrayList<OtaResourceEntity>()
                HttpUtil.getAsync(CHECK_OTA_RESOURCE, object : RequestCallback {
                    override fun onSuccess(data: String?) {
                        data?.let {
                            val data = JSONObject(it)
                            // The resource payload is a string nested as data.data inside the
                            // response object.
                            parseResource(data.optJSONObject("data")?.optString("data"), list)
                        }
                        callback(list)
                    }

                    override fun onFailure(errorCode: Int, msg: String?) {
                        LogUtil.eAiDEX("checkOtaResource fail $msg")
                        // When the request fails, the caller's otaSetting is the fallback, so the
                        // callback still runs, with an empty list if otaSetting is null.
                        otaSetting?.let {
                            parseResource(it, list)
                        }
                        callback(list)
                    }
                }, params = hashMapOf("isEncrypt" to true))
            }
        } else {
            // Without the network there is nothing to read when otaSetting is null, so the method
            // returns and the callback is never invoked.
            otaSetting ?: run {
                LogUtil.eAiDEX("checkOtaResource otaSetting null")
                return
            }
            withContext(Dispatchers.IO) {
                // A decrypt failure, malformed JSON or a bad item is only logged here, and the
                // items parsed before it are reported.
                val list = ArrayList<OtaResourceEntity>()
                try {
                    val jsonString = AesUtil.decrypt(otaSetting)
                    val jsonArray = JSONArray(jsonString)
                    val len = jsonArray.length()
                    for (i in 0 until len) {
                        val resource = OtaResourceEntity()
                        val item = jsonArray.getJSONObject(i)
                        resource.settingVersion = item.optString("settingVersion")
                        resource.settingContent = item.optString("settingContent")
                        resource.sha256 = item.optString("sha256")
                        resource.ossFileUrl = item.optString("ossFileUrl")
                        resource.settingType = item.optString("settingType")
                        resource.aidexVersion = item.optString("aidexVersion")
                        resource.version = item.optString("version")
                        // The optString fields fall back to an empty string, but getInt throws
                        // when fileType is missing or not a number, and that stops the loop.
                        resource.fileType = item.getInt("fileType")
                        list.add(resource)
                    }
                } catch (e: Exception) {
                    LogUtil.eAiDEX("set config ${e.stackTraceToString()}")
                }
                callback(list)
            }

        }
    }

    /**
     * The callback gets the server's version string only when it is newer than the stored one, and
     * null in every other case.
     */
    suspend fun getOtaSettingLastUpdateTime(callback: (String?) -> Unit) {
        withContext(Dispatchers.IO) {
            HttpUtil.getAsync(
                OTA_SETTING_LAST_UPDATE_TIME,
                object : RequestCallback {
                    override fun onSuccess(data: String?) {
                        // If the nested data field is missing, the let blocks evaluate to null and
                        // the elvis after them calls callback(null).
                        data?.let { content ->
                            val jsonObject = JSONObject(content).optJSONObject("data")
                            val feature = jsonObject?.optString("data")
                            feature?.let {
                                if (feature.isEmpty()) {
                                    callback(null)
                                } else {
                                    val historyDate: String? = SharedPreferencesUtils.instance().getStringParam(SPKey.FLAG_OTA_RESOURCE_VERSION)
                                    // This is a lexicographic String comparison. A stored "20"
                                    // against a server "19" gives null, but a stored "9" against
                                    // "10" also counts as up to date, because "9" >= "10".
                                    if (!historyDate.isNullOrEmpty() && historyDate >= feature) {
                                        callback(null)
                                    } else {
                                        callback(feature)
                                    }
                                }
                            }
                        } ?: callback(null)
                    }

                    override fun onFailure(errorCode: Int, msg: String?) {
                        callback(null)
                    }
                }, params = hashMapOf("aidexVersion" to "X")
            )
        }
    }

    /**
     * The callback fires only when the post succeeds. A failure is only logged, so the caller is
     * not told about it.
     */
    suspend fun saveOtaResultBatch(jsonObject: JSONObject, callback: () -> Unit) {
        HttpUtil.postAsync(SAVE_OTA_RESULT, jsonObject.toString(), object : RequestCallback {
            override fun onSuccess(data: String?) {
                callback()
            }

            override fun onFailure(errorCode: Int, msg: String?) {
                LogUtil.xLogE("ota 升级信息=${jsonObject} 上传失败 c=$errorCode msg=$msg")
            }
        })
    }

}
