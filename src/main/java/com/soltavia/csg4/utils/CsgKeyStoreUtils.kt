package com.soltavia.csg4.utils

import java.security.KeyStore

/**
 * The device's key store, where the keys that guard the account databases' passwords live.
 */
object CsgKeyStoreUtils {

    val keyStore: KeyStore by lazy {
        AndroidKeyStoreProvider.install()
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }

    /** The secret key entry under [alias], or null when there is none. */
    fun getSecretKeyEntry(alias: String): KeyStore.SecretKeyEntry? = keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry
}
