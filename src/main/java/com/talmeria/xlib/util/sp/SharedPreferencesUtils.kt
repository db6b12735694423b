/*
 * Singleton that reads and writes typed values in the private "xlib" preferences file. The file is
 * looked up again on every call, so it follows whatever context CGMManager holds at that moment.
 */
package com.talmeria.xlib.util.sp

import android.content.Context
import android.content.SharedPreferences
import com.talmeria.xlib.CGMManager

/**
 * The SDK's settings, in the "xlib" preferences of CGMManager.context. Without a context nothing
 * is stored and reads give the defaults.
 */
class SharedPreferencesUtils private constructor() {
    companion object {
        private val utils = SharedPreferencesUtils()

        fun instance(): SharedPreferencesUtils = utils
    }

    private val preferences: SharedPreferences?
        get() = CGMManager.context?.getSharedPreferences("xlib", Context.MODE_PRIVATE)

    fun putStringParam(key: String, value: String?) {
        // apply() writes to disk in the background, but the in-memory values change at once, so a
        // read right after sees the new value.
        preferences?.edit()?.putString(key, value)?.apply()
    }

    /**
     * A missing key or a missing context both give null.
     */
    fun getStringParam(key: String): String? = preferences?.getString(key, null)

    fun putIntegerParam(key: String, value: Int) {
        preferences?.edit()?.putInt(key, value)?.apply()
    }

    /**
     * The elvis operator covers a missing context; the preferences default covers a missing key.
     */
    fun getIntegerParam(key: String, defaultValue: Int): Int =
        preferences?.getInt(key, defaultValue) ?: defaultValue

    fun putFloatParam(key: String, value: Float) {
        preferences?.edit()?.putFloat(key, value)?.apply()
    }

    fun getFloatParam(key: String, defaultValue: Float): Float =
        preferences?.getFloat(key, defaultValue) ?: defaultValue
}
