/*
 * Runs an Android BLE scan for nearby CGM sensors before pairing and passes accepted ones to
 * onDeviceFound. start checks permission and the adapter, filters by one service UUID and bumps a
 * round counter that its new ScanCallback captures. Each result is parsed where it arrives, then
 * posted to the main looper, where stale rounds and repeats of one SN within a second are dropped.
 * stop bumps the round before stopScan so queued posts do nothing, and a failure in the current
 * round clears scanning and calls onScanDied.
 */
package com.ellelor.HuTang.weitai

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 没配对前，扫描周边广播的 AiDEX CGM 设备。
 *
 * - 按服务 UUID 过滤后，再用「广告名 prefix + SN 长度」双条件筛选：
 *   - 广告名含 "-"（即形如 `<prefix>-<SN>`），且 prefix trim 后命中 [NAME_WHITELIST]
 *   - SN 字段恰好 10 位
 * - 同 SN 限流（同 SN 1s 内不重复推送）。
 */
class WeitaiNearbyScanner(
  private val context: Context,
  private val onDeviceFound: (WritablePayload) -> Unit,
  private val onScanDied: (errorCode: Int) -> Unit = {},
) {
  // Data handed to onDeviceFound; deviceName is the raw advertised name, prefix included, and mac
  // is null when the result carries no device.
  data class WritablePayload(
    val sn: String,
    val rssi: Int,
    val deviceName: String?,
    val mac: String?,
  )

  private val mainHandler = Handler(Looper.getMainLooper())
  // Last emit time per SN, in elapsedRealtime milliseconds; start and stop clear it, so a new scan
  // reports each sensor on first sight.
  private val lastEmitAt = HashMap<String, Long>()
  private var scanner: BluetoothLeScanner? = null
  private var activeCallback: ScanCallback? = null
  private var scanning: Boolean = false
  // start and stop each increment this, and each ScanCallback keeps the value from its own start,
  // so posted work can detect that its scan is stale.
  private var round: Long = 0L

  private fun newScanCallback(myRound: Long): ScanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
      result ?: return
      val advertisedName = result.scanRecord?.deviceName
      val sn = parseSn(advertisedName) ?: return
      val rssi = result.rssi
      val mac = result.device?.address
      mainHandler.post {
        // Example: start makes round 3 and this callback keeps 3; stop raises round to 4, so
        // results already queued for round 3 return here without emitting.
        if (!scanning || myRound != round) return@post
        val now = SystemClock.elapsedRealtime()
        val last = lastEmitAt[sn]
        // Throttle: if an SN was emitted at 10,000 ms, it is skipped until 11,000 ms, and the
        // timestamp only moves when an emit actually happens.
        if (last != null && now - last < EMIT_INTERVAL_MS) return@post
        lastEmitAt[sn] = now
        onDeviceFound(WritablePayload(sn, rssi, advertisedName, mac))
      }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
      results?.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
    }

    override fun onScanFailed(errorCode: Int) {
      Log.w(TAG, "onScanFailed: $errorCode")
      mainHandler.post {
        // A failure from a superseded round must not clear scanning for the scan that replaced it.
        if (myRound != round) {
          Log.w(TAG, "忽略旧轮次(#$myRound,当前 #$round)的 onScanFailed: $errorCode")
          return@post
        }
        scanning = false
        onScanDied(errorCode)
      }
    }
  }

  fun start(): String {
    if (scanning) return "onSuccess"
    if (!hasScanPermission()) return "permissionDenied"

    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
      ?: return "unsupported"
    if (!adapter.isEnabled) return "bluetoothOff"

    val leScanner = adapter.bluetoothLeScanner
      ?: return "unsupported"
    scanner = leScanner

    // 不加 name() 过滤，只按服务 UUID 过滤；
    // 厂商身份 + SN 规则的真正过滤放在 onScanResult 里做。
    val filters = listOf(
      ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString(CGM_SERVICE_UUID))
        .build()
    )

    val settingsBuilder = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      // ALL_MATCHES 让 OS 对每个满足 filter 的广播都回调，限流靠上层 lastEmitAt。
      .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
    settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
    val settings = settingsBuilder.build()

    lastEmitAt.clear()
    round += 1L
    val myRound = round
    // 把 scanner callback 存到 activeCallback，stop() 时用同一个引用调 stopScan。
    val callback = newScanCallback(myRound)
    // activeCallback and scanning are set only after startScan returns, so a throwing startScan
    // leaves the scanner idle and reports "unsupported", though the round has already advanced.
    return try {
      leScanner.startScan(filters, settings, callback)
      activeCallback = callback
      scanning = true
      "onSuccess"
    } catch (e: Exception) {
      Log.w(TAG, "startScan failed", e)
      "unsupported"
    }
  }

  fun stop(): String {
    scanning = false
    lastEmitAt.clear()
    round += 1L
    // 上面同步设 scanning=false / round+=1，让旧轮次尚未执行的 onScanResult / onScanFailed 回调被丢弃。
    val callback = activeCallback
    activeCallback = null
    val leScanner = scanner ?: return "onSuccess"
    if (callback == null) return "onSuccess"
    try { leScanner.stopScan(callback) } catch (e: Exception) { Log.w(TAG, "stopScan failed", e) }
    return "onSuccess"
  }

  private fun hasScanPermission(): Boolean {
    // Android 12 (API S) and later check BLUETOOTH_SCAN; older versions check fine location
    // instead.
    val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    return perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
  }

  companion object {
    private const val TAG = "WeitaiNearbyScanner"
    private const val CGM_SERVICE_UUID = "0000181F-0000-1000-8000-00805F9B34FB"
    private const val EMIT_INTERVAL_MS = 1000L

    // === 厂商 CGM SN 过滤规则 ===
    // 广告名 prefix 白名单 + SN 长度双条件：
    // 1. 广告名中 "-" 前的 prefix trim 后必须命中 NAME_WHITELIST（AiDEX X / AiDEX x / JDHCGMA）
    // 2. 广告名中 "-" 后的 SN 字段 trim 后严格 10 位
    private val NAME_WHITELIST = listOf("AiDEX X", "AiDEX x", "JDHCGMA")
    private const val SN_LENGTH = 10

    /** 广告名格式：`<prefix>-<SN>`，prefix trim 后须命中白名单且 SN 字段恰好 10 位。 */
    fun parseSn(advertisedName: String?): String? {
      if (advertisedName == null) return null
      // Only the first '-' splits: "AiDEX X-1234567890" gives prefix "AiDEX X" and SN
      // "1234567890", while "AiDEX X-12-345" leaves rest "12-345", six characters, and returns
      // null.
      val dash = advertisedName.indexOf('-')
      if (dash < 0) return null
      val prefix = advertisedName.substring(0, dash).trim()
      // The match is exact and case-sensitive after trimming, so "AIDEX X" is rejected.
      if (prefix !in NAME_WHITELIST) return null
      val rest = advertisedName.substring(dash + 1).trim()
      return if (rest.length == SN_LENGTH) rest else null
    }
  }
}
