package com.prireto.sc3.utils

import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

/**
 * The API version the server reported at sign-in (stored under PrivateKey.API_VERSION).
 */
object ApiVersion {
    private const val QUERY_IN_AUTHORIZATION_VERSION = 2

    /** From version 2 on, signed requests carry their query in the Authorization header, not in the URL. */
    @JvmStatic
    fun isQueryInAuthorization() =
        (PrivateStorage.getString(PrivateKey.API_VERSION)?.toIntOrNull() ?: 0) >= QUERY_IN_AUTHORIZATION_VERSION
}
