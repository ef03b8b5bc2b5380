/*
 * Builds the shared Volley request queues and OkHttp clients for the stored API URL, going through
 * the provider's factory. Initializers and the init block run in declaration order, so a missing
 * URL or missing pinned certificates throws RuntimeException before any queue or client is made.
 */
package com.soltavia.csg4.services.network

import com.android.volley.RequestQueue
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.prireto.sc3.trustmanagers.CertificateManagerImpl

import okhttp3.OkHttpClient

class CsgHttpClientHolder {
    val apiUrl: String = GlobalStorage.getString(GlobalKey.API_URL) ?: throw RuntimeException("API URL must not be null.")

    init {
        if (!CertificateManagerImpl.getInstance().hasCertificates(apiUrl)) {
            throw RuntimeException("There is no certificate pinned for " + apiUrl)
        }
    }

    /**
     * Built with OkHttp defaults, without this module's trust manager or pin.
     */
    val defaultClient: OkHttpClient = okhttp3.OkHttpClient.Builder().build()

    val standardRequestQueue: RequestQueue = (CsgProvider.instance.httpClientFactory() as CsgHttpClientFactoryImpl).createRequestQueue(apiUrl, CsgConnectionType.API)
    val vaultRequestQueue: RequestQueue = (CsgProvider.instance.httpClientFactory() as CsgHttpClientFactoryImpl).createRequestQueue(apiUrl, CsgConnectionType.VAULT)
    /**
     * Both clients pin the VAULT key, and they differ only in whether redirects are followed.
     */
    val httpClient: OkHttpClient = (CsgProvider.instance.httpClientFactory() as CsgHttpClientFactoryImpl).createHttpClient(apiUrl, CsgConnectionType.VAULT, false)
    val downloadHttpClient: OkHttpClient = (CsgProvider.instance.httpClientFactory() as CsgHttpClientFactoryImpl).createHttpClient(apiUrl, CsgConnectionType.VAULT, true)
}
