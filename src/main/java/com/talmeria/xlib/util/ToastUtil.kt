/*
 * Shows long or short toasts with the manager's stored context, and does nothing while that
 * context is null.
 */
package com.talmeria.xlib.util

import android.widget.Toast
import com.talmeria.xlib.CGMManager

object ToastUtil {

    fun showLong(info: String) {
        val context = CGMManager.context
        context?.let {
            Toast.makeText(context, info, Toast.LENGTH_LONG).show()
        }
    }

    fun showShort(info: String) {
        val context = CGMManager.context
        context?.let {
            Toast.makeText(context, info, Toast.LENGTH_SHORT).show()
        }
    }

}
