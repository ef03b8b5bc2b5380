/*
 * Sends a signed JSON request through the shared standard Volley queue and suspends until it
 * answers. post adds rnd, uid and did to the caller's parameters and builds a multi-line string
 * from the method, content type, UTC date, path with query, an HMAC of the body and the stored
 * signalling token. It signs that string with hash and attaches the result to a CsgRequest.
 * Volley's listeners complete a CompletableDeferred, so the caller gets the response body, or null
 * on any error.
 */
package com.soltavia.csg4.api.base

import android.util.Base64
import com.android.volley.Response
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.utils.ApiVersion
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.NetworkFunctions
import kotlinx.coroutines.CompletableDeferred
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CsgApiPoster {

    suspend fun post(method: CsgHttpMethod, baseUrl: String, params: Map<String, String>, content: String): String? {
        val rnd = CsgNetworkUtils.generateRandomString()
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val cal = Calendar.getInstance()
        val strDate = sdf.format(cal.time)

        val parameters = mutableMapOf<String, String>()
        parameters.putAll(params)
        // These keys are set after putAll, so they replace any rnd, uid or did the caller passed.
        parameters["rnd"] = rnd
        parameters["uid"] = CsgProvider.instance.userDetails().getUserUid()
        parameters["did"] = CsgProvider.instance.userDetails().getUserDid()

        val urlWithParams = "$baseUrl?${NetworkFunctions.toQueryString(parameters)}"
        // When the query goes in the Authorization header, only baseUrl is requested; path below
        // still carries the query, so the signature covers it either way.
        val uriWithParams = if (ApiVersion.isQueryInAuthorization()) baseUrl else urlWithParams
        val path = URL(urlWithParams).file.substring(1)
        val type = "application/json"

        val shaContent = Utils.xorCrypt(NetworkFunctions.MASKED_API_KEY)
        val sharedKey = String(
            Base64.encode(shaContent.toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
            Charsets.UTF_8
        ).trim()

        val token = PrivateStorage.getString(PrivateKey.USER_SIGNALLING_TOKEN)

        // The body is signed through its HMAC; a null token leaves an empty last line after the
        // hash.
        val toSignMulti =
            "${method}\nContent-Type: ${type}\nDate: ${strDate}\n${path}\n" + hash(content) + "\n" + (token ?: "")
        val sharedSecret = Utils.xorCrypt(NetworkFunctions.MASKED_API_SECRET)
        val signature =
            hash(toSignMulti, sharedSecret).trim()

        var authorization = "Prireto $sharedKey:$signature"

        if (ApiVersion.isQueryInAuthorization()) {
            // Appends the text after "?", "x=1" for the example above; rnd is always in the query,
            // so "?" is present.
            authorization += " " + path.substring(path.indexOf("?") + 1)
        }

        val csgRequest = CsgRequest(
            requestMethod = method.id,
            url = uriWithParams,
            authorization = authorization,
            content = content.toByteArray(Charsets.UTF_8),
            date = strDate,
            contentType = "application/json"
        )

        val completableDeferred = CompletableDeferred<String?>()

        csgRequest.successful = Response.Listener { response ->
            completableDeferred.complete(response)
        }

        csgRequest.error = Response.ErrorListener {
            // The Volley error is dropped; callers only see null.
            completableDeferred.complete(null)
        }

        requestQueue.add(csgRequest)

        return completableDeferred.await()
    }

    // HmacSHA256 of the data, Base64 encoded without line wraps
    private fun hash(data: String, secret: String = Utils.xorCrypt(NetworkFunctions.MASKED_API_SECRET)): String {
        // The default secret is the value post uses as sharedSecret, so hash(content) and the
        // signature use the same key.
        val sha256 = Mac.getInstance("HmacSHA256")
        sha256.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return String(
            Base64.encode(sha256.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP),
            Charsets.UTF_8
        )
    }

    private val requestQueue = CsgProvider.instance.httpClientHolder().standardRequestQueue

}
