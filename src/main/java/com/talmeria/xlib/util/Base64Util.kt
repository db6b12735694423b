/*
 * These extensions convert between bytes and Base64 text with Android's Base64 using NO_WRAP, so
 * the encoded output has no line breaks.
 */
package com.talmeria.xlib.util

import android.util.Base64

fun ByteArray.encodeByteArray2Base64(): String {
    return Base64.encodeToString(this, Base64.NO_WRAP)
}



fun String.decodeBase642ByteArray(): ByteArray {
    val base64Array = this.toByteArray(Charsets.UTF_8)
    return Base64.decode(base64Array, Base64.NO_WRAP)
}
