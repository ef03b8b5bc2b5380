package com.soltavia.csg4.api.base

import com.android.volley.Request

/**
 * The HTTP methods the APIs are called with; [id] is Volley's method id.
 */
enum class CsgHttpMethod(val id: Int) {
    GET(Request.Method.GET),
    POST(Request.Method.POST),
    PUT(Request.Method.PUT),
    DELETE(Request.Method.DELETE)
}
