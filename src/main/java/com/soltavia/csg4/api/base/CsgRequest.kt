package com.soltavia.csg4.api.base

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * A signed request to one of the APIs: the body is sent as [contentType] with the Authorization and
 * Date it was signed with; the answer body goes to [successful] as text, a failure to [error].
 */
class CsgRequest(
    requestMethod: Int,
    url: String,
    private val authorization: String,
    private val content: ByteArray?,
    private val date: String,
    private val contentType: String
) : Request<String>(requestMethod, url, null) {

    var successful: Response.Listener<String>? = null
    var error: Response.ErrorListener? = null

    init {
        setShouldCache(false)
    }

    override fun getHeaders(): MutableMap<String, String> =
        mutableMapOf("Authorization" to authorization, "Date" to date)

    override fun getBodyContentType() = contentType

    override fun getBody(): ByteArray? = content

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> =
        Response.success(String(response.data, Charsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: String) {
        successful?.onResponse(response)
    }

    override fun deliverError(volleyError: com.android.volley.VolleyError) {
        error?.onErrorResponse(volleyError)
    }
}
