package com.talmeria.xlib.service

import com.talmeria.xlib.util.decodeBase642ByteArray
import com.talmeria.xlib.util.encodeByteArray2Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128/CBC with PKCS#5 padding, Base64 text out and in, for stored fields and upload payloads.
 * The SDK's own key and IV stand here.
 */
object AesUtil {
    private val key = SecretKeySpec("xlib.db.field.k1".toByteArray(), "AES")
    private val iv = IvParameterSpec("xlib.db.field.v1".toByteArray())

    fun encrypt(data: ByteArray): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        return cipher.doFinal(data).encodeByteArray2Base64()
    }

    /**
     * A null field reads as the text "null", which callers take as a missing value.
     */
    fun decrypt(data: String?): String {
        if (data == null) return "null"
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        return String(cipher.doFinal(data.decodeBase642ByteArray()))
    }
}
