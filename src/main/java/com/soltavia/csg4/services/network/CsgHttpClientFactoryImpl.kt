package com.soltavia.csg4.services.network

import com.prireto.sc3.logging.Logger

import android.net.SSLSessionCache
import android.os.Handler
import android.os.HandlerThread


import com.android.volley.ExecutorDelivery
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.prireto.sc3.MainApplication
import com.prireto.sc3.trustmanagers.CertificateManagerImpl
import com.prireto.sc3.webservices.networking.SniSocketFactory

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

open class CsgHttpClientFactoryImpl : CsgHttpClientFactory {
    /** The name of the directory where Volley's internal cache will be stored. */
    private val cacheDirName = "volley"

    /** The directory for Volley's internal cache file. */
    private val cacheDir = File(MainApplication.getContext().cacheDir, cacheDirName)

    /**
     * Custom Volley delivery class to deliver response and error. It uses the
     * Executor class for execute the delivery of response and error.
     */
    private var delivery: ExecutorDelivery

    /**
     * Runs once per factory instance, and every queue this factory creates shares the one delivery
     * thread.
     */
    init {
        // Custom delivery class that uses the Executor class for that,
        // this is in order to execute response delivery onto a separate thread.
        val handlerThread = HandlerThread("RequestQueueResultDelivery").apply { start() }
        delivery = ExecutorDelivery(Handler(handlerThread.looper))
    }

    /**
     * Creates a new {@link RequestQueue} from given parameters.
     *
     * @param serverUrl The URL to be called with this RequestQueue.
     * @param type      The type of calls executed with this RequestQueue.
     * @return A new RequestQueue.
     */
    open fun createRequestQueue(serverUrl: String, type: CsgConnectionType): RequestQueue {
        // Pins are read when the queue is created, so a pin stored later only applies to queues
        // created after it.
        val trustManager = createTrustManager(serverUrl, type)
        val sni = createSocketFactory(trustManager)
        // HTTPS requests from this queue go through the SNI socket factory, so the pin check
        // applies to each of them.
        val stack = HurlStack(null, sni)

        // four network dispatcher threads
        return RequestQueue(DiskBasedCache(cacheDir),
            BasicNetwork(stack),
            4,
            delivery).apply {
            // start the cache and network dispatchers
            start()
        }
    }

    open fun createTrustManager(serverUrl: String, type: CsgConnectionType): CsgTrustManager {
        // Stays null when the server has no stored certificates or no entry under this type's
        // lowercased name. CsgTrustManager then runs only the platform checks.
        var pinnedKey: String? = null

        if (CertificateManagerImpl.getInstance().hasCertificates(serverUrl)) {
            val certificates = CertificateManagerImpl.getInstance().loadCertificates(serverUrl)
            pinnedKey = certificates[type.name.lowercase(Locale.US)]
        }
        return CsgTrustManager(pinnedKey)
    }

    open fun createSocketFactory(trustManager: CsgTrustManager ): SniSocketFactory {
        Logger.log(javaClass.simpleName, "Creating new Sni Socket Factory")
        // Each call builds a new factory bound to the given trust manager. TLS sessions are cached
        // through an SSLSessionCache on the app context.
        return SniSocketFactory(0, SSLSessionCache(MainApplication.getContext()), trustManager)
    }

    /**
     * Creates a new custom {@link OkHttpClient}.
     *
     * @param serverUrl       The URL to be called by this client.
     * @param type            The type of connection.
     * @param followRedirects True to follow redirects, false otherwise.
     * @return A new {@link OkHttpClient}.
     */
    fun createHttpClient(serverUrl: String, type: CsgConnectionType, followRedirects: Boolean): OkHttpClient {
        val trustManager = createTrustManager(serverUrl, type)
        val socketFactory = createSocketFactory(trustManager)

        // Connect, read and whole-call limits are all 60 s. The same trust manager goes to both
        // the socket factory and OkHttp, so both check chains the same way.
        return okhttp3.OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .sslSocketFactory(socketFactory, trustManager)
            .followRedirects(followRedirects)
            .build()
    }
}
