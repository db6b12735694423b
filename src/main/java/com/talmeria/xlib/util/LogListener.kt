/*
 * Callback that receives each timestamped log line once registered with LogUtil.
 */
package com.talmeria.xlib.util

interface LogListener {
    fun onLog(log: String)
}
