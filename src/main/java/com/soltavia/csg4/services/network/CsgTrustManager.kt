/*
 * Combines an optional public-key pin with the trust managers of several keystore types. A chain
 * is accepted only if the pin check passes, when a key was given, and then at least one loaded
 * X509TrustManager accepts it. The pin check runs first, so its exception is the one thrown.
 * Keystore types that cannot be created or loaded add nothing.
 */
package com.soltavia.csg4.services.network

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Collections

import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

open class CsgTrustManager(pinnedKey: String?) : X509TrustManager {
    private val managers: MutableList<TrustManager> = ArrayList()
    /**
     * Null when no pinned key was given, which skips pinning.
     */
    private var pinningManager: CsgPinningTrustManager? = null

    init {
        if (pinnedKey != null) {
            pinningManager = CsgPinningTrustManager(pinnedKey)
        }
        managers.addAll(loadTrustManagers("AndroidCAStore"))
        managers.addAll(loadTrustManagers("AndroidKeyStore"))
        managers.addAll(loadTrustManagers("BCPKCS12"))
        managers.addAll(loadTrustManagers("BKS"))
        managers.addAll(loadTrustManagers("BouncyCastle"))
        managers.addAll(loadTrustManagers("PKCS12"))
        managers.addAll(loadTrustManagers("PKCS12-DEF"))
    }

    private fun loadTrustManagers(type: String): Array<TrustManager> {
        // Any failure, such as a keystore type the device lacks, returns an empty array instead of
        // throwing.
        return try {
            val ks = KeyStore.getInstance(type)
            // Loaded with no stream or password, so its contents come from the type's provider
            // alone.
            ks.load(null, null)
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(ks)
            val trustManagers: MutableList<TrustManager> = ArrayList()
            Collections.addAll(trustManagers, *factory.trustManagers)
            trustManagers.toTypedArray()
        } catch (ex: Exception) {
            // key store type not available
            arrayOf()
        }
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String) {
        // Pinning first
        if (pinningManager != null) {
            pinningManager!!.checkClientTrusted(chain, authType)
        }
        var isValid = false
        // Trust managers are tried in list order. The first that does not throw ends the loop, and
        // errors from the others are swallowed. An empty list, or every manager failing, leaves
        // isValid false.
        for (tm in managers) {
            try {
                if (tm is X509TrustManager) {
                    tm.checkClientTrusted(chain, authType)
                    isValid = true
                    break
                }
            } catch (ex: Exception) {
            }
        }
        if (!isValid) {
            throw CertificateException("OS certificate failed: could not check client trusted")
        }
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String) {
        // Pinning first
        if (pinningManager != null) {
            pinningManager!!.checkServerTrusted(chain, authType)
        }
        // Same search as checkClientTrusted, using each manager's server check.
        var isValid = false
        for (tm in managers) {
            try {
                if (tm is X509TrustManager) {
                    tm.checkServerTrusted(chain, authType)
                    isValid = true
                    break
                }
            } catch (ex: Exception) {
            }
        }
        if (!isValid) {
            throw CertificateException("OS certificate failed: could not check server trusted")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}
