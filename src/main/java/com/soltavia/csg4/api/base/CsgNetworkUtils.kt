package com.soltavia.csg4.api.base

import java.security.SecureRandom

object CsgNetworkUtils {
    private val random = SecureRandom()

    /** 32 random hexadecimal characters (a request nonce, a salt). */
    @JvmStatic
    fun generateRandomString(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return bytes.joinToString("") { String.format("%02x", it) }
    }
}
