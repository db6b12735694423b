/*
 * Uploads locally stored glucose-monitor records to the server and marks them as sent once the
 * server accepts them. Each public suspend function reads pending rows through HistoryDAO on the
 * IO dispatcher and encrypts a per-record JSON payload with AesUtil. It posts one batch as
 * {"list": [...]} to a URL from Config. The callback writes the DAO's upload state only when the
 * outer response code is 1 and the inner data.code is 200. A successful CGM upload then starts the
 * smoothing-update pass, so records reach the update query only after their upload states are
 * written.
 */
package com.talmeria.xlib.service

import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.Config
import com.talmeria.xlib.ble.device.TransmitterManager
import com.talmeria.xlib.db.HistoryDAO
import com.talmeria.xlib.db.queryNeedUpdateCgmHistory
import com.talmeria.xlib.db.queryNeedUploadBgHistory
import com.talmeria.xlib.db.queryNeedUploadCalHistory
import com.talmeria.xlib.db.queryNeedUploadCgmHistory
import com.talmeria.xlib.db.updateBgUploadStates
import com.talmeria.xlib.db.updateCalUploadStates
import com.talmeria.xlib.db.updateCgmUpdateStates
import com.talmeria.xlib.db.updateCgmUploadStates
import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.entity.BloodGlucoseEntity
import com.talmeria.xlib.entity.CGMHistoryEntity
import com.talmeria.xlib.entity.CalibrateEntity
import com.talmeria.xlib.entity.SensorEntity
import com.talmeria.xlib.net.http.HttpUtil
import com.talmeria.xlib.net.http.RequestCallback
import com.talmeria.xlib.util.LogUtil

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DataUploadUtil {
    /**
     * Shared SimpleDateFormat with a numeric zone suffix such as +0800. SimpleDateFormat instances
     * are not thread-safe, so concurrent callers must not share this one without coordination.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH)

    /**
     * Sends every CGM record that HistoryDAO reports as needing upload, as one request. An empty
     * or failed query returns without a request.
     */
    suspend fun uploadCgmHistory() = withContext(Dispatchers.IO) {
        // The helper turns any query exception into null, so a database error ends the call the
        // same way as having no data.
        val history = getNeedUploadCgmData() ?: return@withContext
        if (history.isNullOrEmpty()) return@withContext
        val jObject = JSONObject()
        val jArray = JSONArray()
        try {
            history.forEach {
                val obj = JSONObject()
                val subObj = JSONObject()
                subObj.put("timeOffset", it.timeOffset)
                subObj.put("glucose", it.glucose.toString())
                subObj.put("status", it.status)
                subObj.put("quality", it.quality)
                subObj.put("glucoseIsValid", it.glucoseIsValid)
                subObj.put("rawOne", it.rawOne.toString())
                subObj.put("rawTwo", it.rawTwo.toString())
                subObj.put("rawVc", it.rawVc.toString())
                subObj.put("rawIsValid", it.rawIsValid)
                subObj.put("appTime", it.appTime.toString())
                subObj.put("appTimeZone", it.appTimeZone.toString())
                subObj.put("eventWarning", it.eventWarning)
                subObj.put("frontRecordId", it.frontRecordId)
                subObj.put("deviceStatus", it.deviceStatus)
                subObj.put("appCreateTime", it.appCreateTime)
                subObj.put("dstOffset", it.dstOffset)
                subObj.put("sensorId", it.sensorId)
                // Only the fields in subObj are encrypted, and deviceSn and sensorId also go out
                // in clear beside the ciphertext. The ciphertext is stored on the entity itself
                // before the request, so the in-memory entities change even if the upload later
                // fails.
                val data = subObj.toString()
                it.data = AesUtil.encrypt(data.toByteArray())
                obj.put("deviceSn", it.deviceSn)
                obj.put("data", it.data)
                obj.put("sensorId", it.sensorId)
                jArray.put(obj)
            }
            // Indexing the first and last element is safe because the empty list returned above.
            LogUtil.eAiDEX("Upload history --> timeOffset: ${history[0].timeOffset} - ${history[history.size - 1].timeOffset}")
            jObject.putOpt("list", jArray)
            val json = jObject.toString()
            val url = Config.cgmUploadUrl
            // The function does not read the response itself. Any state change happens only inside
            // this callback, after the withContext block has built and handed off the request.
            HttpUtil.postAsync(url, json, object : RequestCallback {
                @Throws(JSONException::class)
                override fun onSuccess(response: String?) {
                    if (response == null) return
                    val jData = JSONObject(response)
                    val jCode = jData.optInt("code")
                    // optInt returns 0 for a missing or non-numeric code, so a response without
                    // code is treated like a rejection.
                    if (1 != jCode) return
                    val jDataCenter = jData.optJSONObject("data")
                    // The inner data object has its own code. Both levels must agree (outer 1,
                    // inner 200) before anything is marked.
                    if (jDataCenter == null) return
                    val code = jDataCenter.optInt("code")
                    if (200 == code) {
                        val payload = jDataCenter.optJSONArray("data")
                        // The server's data array is passed with the list that was sent. Without
                        // that array nothing is marked, even when the response reports 200.
                        if (null != payload) {
                            // The DAO calls are suspend functions and the callback is not, so
                            // marking runs in a coroutine on CGMManager.mainScope.
                            CGMManager.mainScope.launch {
                                HistoryDAO.updateCgmUploadStates(history, payload)
                                // region check, always true in this build
                                if ("cn" == "cn") {
                                    // This runs in the same coroutine after updateCgmUploadStates
                                    // returns, so the update query sees the upload states just
                                    // written.
                                    updateCgmHistory()
                                }
                            }
                        }
                    }
                }

                // Failures are ignored. No state is changed, so the same rows stay pending for
                // whatever caller retries.
                override fun onFailure(code: Int, msg: String?) {
                }
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends smoothed values for CGM records that the update query returns. Each entry is keyed by
     * cgmRecordId and autoIncrementColumn rather than by deviceSn.
     */
    suspend fun updateCgmHistory() = withContext(Dispatchers.IO) {
        val history = getNeedUpdateCgmData() ?: return@withContext
        if (history.isNullOrEmpty()) return@withContext
        val jObject = JSONObject()
        val jArray = JSONArray()
        try {
            history.forEach {
                val obj = JSONObject()
                val subObj = JSONObject()
                // Only timeOffset, smooth and smoothState are encrypted. The record identifiers
                // stay in clear so they can be matched without decryption.
                subObj.put("timeOffset", it.timeOffset)
                subObj.put("smooth", it.smooth)
                subObj.put("smoothState", it.smoothState)
                val data = subObj.toString()
                it.data = AesUtil.encrypt(data.toByteArray())
                obj.put("cgmRecordId", it.cgmRecordId)
                obj.put("data", it.data)
                obj.put("autoIncrementColumn", it.autoIncrementColumn)
                jArray.put(obj)
            }
            LogUtil.eAiDEX("Update history --> timeOffset: ${history[0].timeOffset} - ${history[history.size - 1].timeOffset}")
            jObject.putOpt("list", jArray)
            val json = jObject.toString()
            val url = Config.cgmUpDateUrl
            HttpUtil.postAsync(url, json, object : RequestCallback {
                @Throws(JSONException::class)
                override fun onSuccess(response: String?) {
                    if (response == null) return
                    val jData = JSONObject(response)
                    val jCode = jData.optInt("code")
                    if (1 != jCode) return
                    val jDataCenter = jData.optJSONObject("data")
                    if (jDataCenter == null) return
                    val code = jDataCenter.optInt("code")
                    if (200 == code) {
                        // Unlike the upload path, no response payload is used here. The whole sent
                        // list is passed to updateCgmUpdateStates.
                        CGMManager.mainScope.launch {
                            HistoryDAO.updateCgmUpdateStates(history)
                        }
                    }
                }

                override fun onFailure(code: Int, msg: String?) {
                }
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Any exception from the query becomes null, which the caller treats as nothing to send.
     */
    private suspend fun getNeedUpdateCgmData(): List<CGMHistoryEntity>? {
        return try {
            HistoryDAO.queryNeedUpdateCgmHistory()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Same null-on-exception rule as getNeedUpdateCgmData, but for rows that still need their
     * first upload.
     */
    private suspend fun getNeedUploadCgmData(): List<CGMHistoryEntity>? {
        return try {
            HistoryDAO.queryNeedUploadCgmHistory()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Uploads pending calibration records. Each entry is a single object that holds both the clear
     * fields and the encrypted data.
     */
    suspend fun uploadCalHistory() = withContext(Dispatchers.IO) {
        val history = getNeedUploadCalData() ?: return@withContext
        if (history.isNullOrEmpty()) return@withContext
        // The range is logged before the JSON is built, so it appears even if building fails.
        LogUtil.localAndInner("Upload cal --> index: ${history[0].index} - ${history[history.size - 1].index}")
        val jArray = JSONArray()
        val jObject = JSONObject()
        try {
            history.forEach {
                val subObj = JSONObject()
                subObj.put("index", it.index)
                subObj.put("timeOffset", it.timeOffset)
                subObj.put("cf", it.cf)
                subObj.put("offset", it.offset)
                subObj.put("referenceGlucose", it.referenceGlucose)
                subObj.put("isValid", it.valid)
                subObj.put("index", it.index)
                subObj.put("appTime", it.appTime.toString())
                subObj.put("appTimeZone", it.appTimeZone.toString())
                // The ciphertext is taken at this point, so it covers only the fields added so
                // far. The deviceSn, data and sensorId added below are outside it.
                val data = subObj.toString()
                it.data = AesUtil.encrypt(data.toByteArray())
                subObj.put("deviceSn", it.deviceSn)
                subObj.put("data", it.data)
                subObj.put("sensorId", it.sensorId)
                jArray.put(subObj)
            }
            jObject.putOpt("list", jArray)
            val json = jObject.toString()
            val url = Config.calUploadUrl
            HttpUtil.postAsync(url, json, object : RequestCallback {
                @Throws(JSONException::class)
                override fun onSuccess(response: String?) {
                    if (response == null) return
                    val jData = JSONObject(response)
                    val jCode = jData.optInt("code")
                    if (1 != jCode) return
                    val jDataCenter = jData.optJSONObject("data")
                    if (jDataCenter == null) return
                    val code = jDataCenter.optInt("code")
                    if (200 == code) {
                        CGMManager.mainScope.launch {
                            // The whole sent list is marked on success. No per-record result from
                            // the server is consulted.
                            HistoryDAO.updateCalUploadStates(history)
                        }
                    }
                }

                override fun onFailure(code: Int, msg: String?) {
                }
            })
        } catch (e: JSONException) {
            // JSON build errors are logged rather than rethrown, and nothing is posted in that
            // case.
            LogUtil.eAiDEX("Upload cal error: ${e.stackTrace}")
        }
    }

    /**
     * Uploads pending fingerstick blood-glucose records. Unlike the CGM and calibration paths, the
     * ciphertext goes only into the request and is not stored on the entity.
     */
    suspend fun uploadBgHistory() = withContext(Dispatchers.IO) {
        val history = getNeedUploadBgData() ?: return@withContext
        if (history.isNullOrEmpty()) return@withContext
        LogUtil.localAndInner("Upload bg --> index: ${history[0].idx} - ${history[history.size - 1].idx}")
        val jObject = JSONObject()
        val jArray = JSONArray()
        try {
            history.forEach {
                val obj = JSONObject()
                val subObj = JSONObject()
                subObj.put("appTime", it.appTime.toString())
                subObj.put("appTimeZone", it.appTimeZone.toString())
                subObj.put("dstOffset", it.dstOffset)
                subObj.put("bloodGlucoseMg", it.bloodGlucoseMg)
                subObj.put("testTag", it.testTag)
                val data = subObj.toString()
                // Only sensorId travels in clear beside the encrypted data. No deviceSn is sent
                // for these records.
                obj.put("data", AesUtil.encrypt(data.toByteArray()))
                obj.put("sensorId", it.sensorId)
                jArray.put(obj)
            }
            jObject.putOpt("list", jArray)
            val json = jObject.toString()
            val url = Config.bgUploadUrl
            HttpUtil.postAsync(url, json, object : RequestCallback {
                @Throws(JSONException::class)
                override fun onSuccess(response: String?) {
                    if (response == null) return
                    val jData = JSONObject(response)
                    val jCode = jData.optInt("code")
                    if (1 != jCode) return
                    val jDataCenter = jData.optJSONObject("data")
                    if (jDataCenter == null) return
                    val code = jDataCenter.optInt("code")
                    if (200 == code) {
                        CGMManager.mainScope.launch {
                            // The entire list read from the DAO is marked, matching what was sent
                            // in this one request.
                            HistoryDAO.updateBgUploadStates(history)
                        }
                    }
                }

                override fun onFailure(code: Int, msg: String?) {
                }
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Exceptions from the calibration query become null, so the caller skips the upload.
     */
    private suspend fun getNeedUploadCalData(): List<CalibrateEntity>? {
        return try {
            HistoryDAO.queryNeedUploadCalHistory()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Exceptions from the blood-glucose query become null, so the caller skips the upload.
     */
    private suspend fun getNeedUploadBgData(): List<BloodGlucoseEntity>? {
        return try {
            HistoryDAO.queryNeedUploadBgHistory()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Sends one sensor's start-up details as a plain, unencrypted JSON object. Unlike the history
     * uploads, there is no try/catch, so a JSONException from put propagates to the caller.
     */
    suspend fun uploadSensorInfo(entity: SensorEntity) {
        withContext(Dispatchers.IO) {
            val jObject = JSONObject()
            jObject.put("startUpTimeZone", entity.timezone)
            // When sensorStartTime is null, org.json's put with a null value removes the key, so
            // the request omits sensorStartUp instead of sending null.
            jObject.put("sensorStartUp", entity.sensorStartTime?.time)
            jObject.put("deviceSn", entity.deviceSn)
            // region check, always true in this build
            if ("cn" == "cn") {
                jObject.put("smoothVersion", entity.smoothVersion)
            }
            jObject.put("sensorId", entity.sensorId)
            val json = jObject.toString()
            LogUtil.eAiDEX("Upload sensor info --> $json")
            HttpUtil.postAsync(Config.sensorUploadUrl, json, object : RequestCallback {
                @Throws(JSONException::class)
                override fun onSuccess(response: String?) {
                    if (response == null) return
                    val jData = JSONObject(response)
                    val jCode = jData.optInt("code")
                    if (1 != jCode) return
                    val jDataCenter = jData.optJSONObject("data")
                    if (jDataCenter == null) return
                    val code = jDataCenter.optInt("code")
                    if (200 == code) {
                        CGMManager.mainScope.launch {
                            // The DAO reports whether its write succeeded. The in-memory state is
                            // touched only when it did.
                            val updateSucc = TransmitterDAO.updateSensorUploadStates(entity)
                            if (updateSucc) {
                                // Sets 2 on the default transmitter's cached entity, which may be
                                // absent. The safe calls make this a no-op if there is no default
                                // transmitter or entity.
                                TransmitterManager.instance().default?.entity?.uploadState = 2
                            }
                        }
                    }
                }

                // Failures are ignored. The stored upload state for this sensor is left unchanged.
                override fun onFailure(code: Int, msg: String?) {
                }
            })
        }
    }
}
