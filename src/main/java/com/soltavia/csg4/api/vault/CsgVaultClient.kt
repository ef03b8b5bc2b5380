/*
 * Talks to a vault service in three ways: postInternal sends a signed request through Volley's
 * vault queue, upload PUTs bytes with OkHttp's httpClient, and download GETs a file into a
 * destination through downloadClient using Basic auth. The signed calls share buildAuthorization,
 * an HMAC over the method, a fixed JSON content type, the UTC date and the path. Uploads and
 * downloads are tagged with targetId, so cancelRequests can stop them. Their progress goes to the
 * LiveData stored under that id in progressListeners. Each suspend method turns a callback into a
 * CompletableDeferred and awaits it.
 */
package com.soltavia.csg4.api.vault

import com.prireto.sc3.logging.Logger

import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.utils.CsgHttpUtils
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.api.base.CsgRequest
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.network.CsgConnectionException
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.NetworkFunctions
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeoutException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CsgVaultClient {

    private val scheme = "Prireto"

    /**
     * Stored in masked form; buildAuthorization passes it through Utils.xorCrypt on every call.
     */
    private val key = NetworkFunctions.MASKED_API_KEY


    private val requestQueue = CsgProvider.instance.httpClientHolder()
        .vaultRequestQueue

    private val httpClient = CsgProvider.instance.httpClientHolder()
        .httpClient

    private val downloadClient = CsgProvider.instance.httpClientHolder()
        .downloadHttpClient

    /**
     * Keyed by targetId; an entry is removed once its progress reaches 100, so a later transfer
     * with the same id only reports if a new LiveData is stored.
     */
    private val progressListeners = mutableMapOf<Long, MutableLiveData<Long>>()


    /**
     * Returns the response body, or throws CsgConnectionException for no connection or timeout and
     * a plain Exception for other Volley errors. The signed string names application/json whatever
     * contentType is passed.
     */
    suspend fun postInternal(
        method: CsgHttpMethod,
        url: String,
        body: ByteArray,
        contentType: String = "application/json",
    ): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val cal = Calendar.getInstance()
        val strDate = sdf.format(cal.time)

        val path = URL(url).file.substring(1)

        val authorization = buildAuthorization(method.toString(), path, strDate)

        // build the csg request
        val csgRequest = CsgRequest(
            requestMethod = method.id,
            url = url,
            authorization = authorization,
            content = body,
            date = strDate,
            contentType = contentType,
        )

        val completableDeferred = CompletableDeferred<String>()

        csgRequest.successful = Response.Listener { response ->
            completableDeferred.complete(response)
        }

        csgRequest.error = Response.ErrorListener { e ->
            completeWithError(e, completableDeferred)
        }

        requestQueue.add(csgRequest)

        return completableDeferred.await()
    }

    /**
     * Returns true only for HTTP 200, and false for other status codes or a cancelled call; other
     * failures are thrown.
     */
    suspend fun upload(
        targetId: Long,
        url: String,
        body: ByteArray,
    ): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val cal = Calendar.getInstance()
        val strDate = sdf.format(cal.time)

        val path = URL(url).file.substring(1)
        val authorization = buildAuthorization(CsgHttpMethod.PUT.toString(), path, strDate)

        val contentType = "application/json"
        // The body reports progress through onProgress, tagged with targetId.
        val requestBody = CsgUploadRequestBody(body, targetId, ::onProgress)
        val request = Request.Builder().let {
            it.url(url)
            it.method("PUT", requestBody)
            it.header("Content-Type", contentType)
            it.header("Cache-Control", "no-cache")
            it.header("Date", strDate)
            it.header("Accept-Charset", "UTF-8")
            it.header("Accept-Encoding", "gzip")
            it.header("Authorization", authorization)
            // The tag is what cancelRequests matches on.
            it.tag(targetId)
            it.build()
        }

        val completableDeferred = CompletableDeferred<Boolean>()

        val call = httpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A call stopped by cancelRequests ends as false rather than as an exception.
                if (call.isCanceled()) {
                    Logger.log(javaClass.simpleName, "Request failed due to cancellation")
                    completableDeferred.complete(false)
                    return
                }

                Logger.error(javaClass.simpleName, "Request failed", e)

                completableDeferred.completeExceptionally(
                    if (e is UnknownHostException || e is TimeoutException)
                        CsgConnectionException()
                    else
                        Exception()
                )
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                // Any other code, including other 2xx codes, gives false.
                completableDeferred.complete(response.code == 200)
            }
        })

        return completableDeferred.await()
    }

    private fun onProgress(id: Long, progress: Long) {
        // The value is set before removal, so an observer still receives 100.
        progressListeners[id]?.value = progress

        if (progress == 100L)
            progressListeners.remove(id)
    }

    private fun buildAuthorization(method: String, path: String, date: String): String {
        val sharedKey = String(
            Base64.encode(Utils.xorCrypt(key).toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
            Charsets.UTF_8
        ).trim()
        // Unlike the volley poster in the base package, no body hash or token is signed here.
        val data = "${method}\nContent-Type: application/json\nDate: ${date}\n${path}"

        val sharedSecret = Utils.xorCrypt(NetworkFunctions.MASKED_API_SECRET)
        val signature = hash(data, sharedSecret).trim()

        return "$scheme $sharedKey:$signature"
    }

    // HmacSHA256 of the data, Base64 encoded without line wraps
    private fun hash(data: String, secret: String): String {
        val sha256 = Mac.getInstance("HmacSHA256")
        sha256.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return String(
            Base64.encode(sha256.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP),
            Charsets.UTF_8
        )
    }

    /**
     * The request is not signed; basicAuthorization is sent after "Basic ".
     * CsgFileDownloadCallback writes to destination and completes the result.
     */
    suspend fun download(
        targetId: Long,
        url: String,
        basicAuthorization: String,
        destination: File,
    ): CsgVaultDownloadResult {
        val request = Request.Builder().let {
            it.url(url)
            it.method("GET", null)
            it.header("Authorization", "Basic $basicAuthorization")
            it.tag(targetId)
            it.build()
        }
        val completableDeferred = CompletableDeferred<CsgVaultDownloadResult>()

        // Captured by the progress lambda so that repeated values are posted to the LiveData only
        // once.
        var lastProgress = 0L
        val callback = CsgFileDownloadCallback(destination, completableDeferred) { progress ->
            if (lastProgress != progress) {
                lastProgress = progress
                progressListeners[targetId]?.value = progress
            }
            // Checked even for a repeated value, so a second 100 still finds the entry gone.
            if (lastProgress == 100L)
                progressListeners.remove(targetId)
        }

        downloadClient.newCall(request).enqueue(callback)

        return completableDeferred.await()
    }

    /**
     * Uploads run on httpClient and downloads on downloadClient, so both dispatchers are searched;
     * Volley requests from postInternal carry no tag and are not affected.
     */
    fun cancelRequests(targetId: Long) {
        CsgHttpUtils.cancelCalls(downloadClient.dispatcher, targetId)
        CsgHttpUtils.cancelCalls(httpClient.dispatcher, targetId)
    }

    /**
     * The original VolleyError is not attached; only its type decides which exception the awaiting
     * caller gets.
     */
    private fun completeWithError(
        e: VolleyError,
        completableDeferred: CompletableDeferred<String>,
    ) {
        val exception =
            if (e is NoConnectionError || e is TimeoutError)
                CsgConnectionException()
            else
                Exception()

        completableDeferred.completeExceptionally(exception)
    }

}
