/*
 * Wraps Apache Commons Codec to produce MD5 hex digests and to convert to and from Base64.
 */
package com.talmeria.xlib.util

import org.apache.commons.codec.binary.Base64
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.codec.binary.Hex

object EncryptUtils {

    fun md5(input: String?): String {
        // Hex.encodeHex yields lowercase hex, which is 32 characters for the 16-byte MD5 digest.
        return String(Hex.encodeHex(DigestUtils.md5(input)))

    }

    fun encodeBase64(byte: ByteArray): String {
        return String(Base64.encodeBase64(byte), Charsets.UTF_8)
    }

    fun decodeBase64(base64: String): ByteArray {
        return Base64.decodeBase64(base64)
    }
}
