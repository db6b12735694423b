/*
 * Defines the string keys under which values are saved in shared preferences, so every reader and
 * writer uses the same names.
 */
package com.talmeria.xlib.util.sp

/**
 * Each constant's string is the actual stored key. Editing a string would leave values already
 * saved under the old key unreachable.
 */
object SPKey {
    const val USER_SECRET = "user.secret"
    const val IS_USE_NETWORK = "is.use.network"
    const val AUTHOR_TOKEN = "author.token"

    /**
     * 血糖高阈值
     */
    const val HYPER_VALUE = "hyper.value"

    /**
     * 血糖低阈值
     */
    const val HYPO_VALUE = "hypo.value"


    /**
     * 已经查询过了的索引
     */
    const val ALREADY_CHECK_INDEX = "already.check.index"

    /**
     * 是不是新版本，新版本首次连接需要更新时间
     */
    const val NEED_UPDATE_TIME = "is.new.version"

    /**
     * OTA备份的bootversion信息
     */
    const val BOOT_VERSION = "boot.version"

    /**
     * 固件升级的备份OTA里的SN
     */
    const val DID_OTA_SN = "did.ota.sn"

    /**
     * 判断是固件还是资源
     */
    const val FLAG_OTA_INFO = "flag.ota.info"

    /**
     * 对于bin文件的bootversion进行备份
     */
    const val FLAG_BOOT_VERSION_BEFORE_OTA = "flag.boot.version.before.ota"

    /**
     * OTA工具只升级资源的时候需要资源版本
     */
    const val FLAG_OTA_RESOURCE_VERSION = "flag.ota.resource.version"

    /**
     * OTA接口需要的参数
     */
    const val OTA_INFO = "ota.info"


}
