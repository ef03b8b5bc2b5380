package com.soltavia.csg4.utils

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.Response

object CsgHttpUtils {
    /** Cancels the queued and running calls whose request is tagged [tag]. */
    @JvmStatic
    fun cancelCalls(dispatcher: Dispatcher, tag: Any) {
        (dispatcher.queuedCalls() + dispatcher.runningCalls())
            .filter { it.request().tag() == tag }
            .forEach { it.cancel() }
    }

    /**
     * Starts [call] and suspends: [continuation] gets the response, or the failure as an exception.
     */
    @JvmStatic
    fun enqueue(call: Call, continuation: Continuation<Response?>): Any {
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = continuation.resume(response)
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
        })
        return COROUTINE_SUSPENDED
    }
}
