/*
 * Fetches the latest published app version over HTTP and turns it into a CsgAppVersion or null. It
 * builds a GET request and hands the call, with the current continuation, to CsgHttpUtils. It then
 * parses the JSON body as a string map keyed by package name and picks this app's entry. Network
 * and version-format failures are logged and become null, so callers see no difference between "no
 * version" and "fetch failed".
 */
package com.soltavia.csg4.services.app_update

import com.prireto.sc3.logging.Logger

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.soltavia.csg4.utils.CsgHttpUtils
import java.io.IOException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import okhttp3.Request
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgAppVersionFetcher : KoinComponent {

    private val appDetails: CsgAppDetails by inject()
    private val dispatchers: CsgDispatchers by inject()
    private val httpClientHolder: CsgHttpClientHolder by inject()

    suspend fun fetchLastAppVersion(): CsgAppVersion? {
        // http call
        val urlToPost = "https://updates.example/update.php?id=com.example.client&version=3.6.1"

        val request = Request.Builder()
            .url(urlToPost)
            .build()

        // IOException and FedInvalidVersionFormatException are each logged under this class's
        // simple name and mapped to null.
        return try {
            // Suspends until the call has completed
            val response = suspendCoroutineUninterceptedOrReturn<Response?> { continuation ->
                CsgHttpUtils.enqueue(httpClientHolder.defaultClient.newCall(request), continuation)
            }
            extractVersionFromResponse(response)
        } catch (exception: IOException) {
            Logger.log(javaClass.simpleName, "App version request failed: ${exception.localizedMessage}")

            null
        } catch (e: FedInvalidVersionFormatException) {
            Logger.log(javaClass.simpleName, "Invalid last app version format: ${e.versionName}")

            null
        }
    }

    /**
     * A null response or body yields null; string() reads the body fully, so it can be read only
     * once.
     */
    private fun extractVersionFromResponse(response: Response?) =
        response?.body
            ?.string()
            ?.let {
                val map = Gson().fromJson<Map<String, String>>(
                    it,
                    object : TypeToken<Map<String, String>>() {}.type
                )

                // For example, the body {"com.x":"3.7.0"} with package name com.x gives
                // CsgAppVersion("3.7.0"); an absent key gives null.
                map[appDetails.getPackageName()]?.let { string -> CsgAppVersion(string) }
            }
}
