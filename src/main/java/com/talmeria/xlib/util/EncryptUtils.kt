package com.talmeria.xlib.util

import com.talmeria.xlib.util.codec.Base64
import com.talmeria.xlib.util.codec.DigestUtils
import com.talmeria.xlib.util.codec.Hex

object EncryptUtils {

    fun md5(input: String?): String {
        // Hex of the 16-byte MD5 digest, so always 32 characters.
        return String(Hex.encodeHex(DigestUtils.md5(input)))

    }

    /**
     * Uses the codec package's Base64, not android.util.Base64 as in Base64Util.
     */
    fun encodeBase64(byte: ByteArray): String {
        return String(Base64.encodeBase64(byte), Charsets.UTF_8)
    }

    fun decodeBase64(base64: String): ByteArray {
        return Base64.decodeBase64(base64)
    }
}
