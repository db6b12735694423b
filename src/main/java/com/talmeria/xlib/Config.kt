package com.talmeria.xlib

internal object Config {

    /**
     * Computed again on every access, as are the URLs built from it below. The system property
     * "xlib.server" (scheme, host and port) points it at another server, such as a stand-in on
     * this machine.
     */
    val baseUrl: String
        get() {
            return if ("cn" == "cn") {
                "${System.getProperty("xlib.server", "https://api-cn.cgmvendor.example")}/api/$middleUrl"
            } else if ("aidexx" == "lumiflex") {
                "https://open-platform.partner.example/api/$middleUrl"
            } else {
                "https://api-intl.cgmvendor.example/api/$middleUrl"
            }
        }

    private val middleUrl: String
        get() = "platform/sdk-client"

    private var ACCOUNT_AUTHORIZATION = "/authorization"

    private var DEVICE_AUTHORIZATION = "/verificationAuthority"

    private var CGM_HISTORY_UPLOAD = "/saveCgmRecordData"

    private var CGM_HISTORY_UPDATE = "/updateCgmRecordForSmooth"

    private var CAL_HISTORY_UPLOAD = "/saveCalibrationData"

    private var BG_HISTORY_UPLOAD = "/saveBgData"

    private var SENSOR_INFO_UPLOAD = "/saveSensorInfo"

    /**
     * Each endpoint is baseUrl followed by its path, such as "/authorization".
     */
    val accountAuthorizationUrl get() = "$baseUrl$ACCOUNT_AUTHORIZATION"

    val deviceAuthorizationUrl get() = "$baseUrl$DEVICE_AUTHORIZATION"

    val cgmUploadUrl get() = "$baseUrl$CGM_HISTORY_UPLOAD"

    val cgmUpDateUrl get() = "$baseUrl$CGM_HISTORY_UPDATE"

    val sensorUploadUrl get() = "$baseUrl$SENSOR_INFO_UPLOAD"

    val calUploadUrl get() = "$baseUrl$CAL_HISTORY_UPLOAD"

    val bgUploadUrl get() = "$baseUrl$BG_HISTORY_UPLOAD"

}
