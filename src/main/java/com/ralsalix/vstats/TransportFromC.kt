/*
 * Wraps a native transport pointer so Kotlin code can call it. write passes a global reference to
 * a CompletableDeferred as callback data. The native side later calls write_async_cb_impl, which
 * completes it normally or with an exception built from the error text, then drops the reference
 * and so resumes the suspended write.
 */
package com.ralsalix.vstats

import com.ralsalix.vstats.StringUtils.Companion.c_str
import com.ralsalix.vstats.StringUtils.Companion.initString
import kotlinx.coroutines.CompletableDeferred

class TransportFromC(grefPointer: Long, needsLocking: Boolean) : Transport(null) {
    var _self: Long = 0
    fun _retain(): Long {
        return CSide.vstats_transport_retain(_self)
    }
    override fun finalize() {
        // Releases the native reference this wrapper owns; _lock returns this, so _self is used
        // directly.
        CSide.vstats_transport_destruct(_lock()._self)
    }
    override fun _lock(): TransportFromC {
        return this
    }

    override suspend fun write(message: String) {
        val completableDeferred : CompletableDeferred<Unit> = CompletableDeferred<Unit>()
        CSide.vstats_transport_write(_lock()._self, message.initString(), CSide.ref(completableDeferred), write_async_cb)
        completableDeferred.await()
    }

    init {
        // With needsLocking the pointer gets its own retain; otherwise the caller's reference is
        // adopted as is.
        _self = if (needsLocking) CSide.vstats_transport_retain(grefPointer) else grefPointer
    }
    companion object {
        var write_async_cb: Long = CSide.prepare(TransportFromC::class.java, "write_async_cb_impl", "(JJ)V")

        // Called from native code when a write finishes; a non-zero pointer carries the error message
        @JvmStatic
        fun write_async_cb_impl(cbDataGref: Long, exceptionPointer: Long) {
            try {
                val completableDeferred: CompletableDeferred<Unit> = CSide.getref(cbDataGref) as CompletableDeferred<Unit>
                if (exceptionPointer == 0L){
                    completableDeferred.complete(Unit)
                }
                else{
                    completableDeferred.completeExceptionally(Exception(exceptionPointer.c_str(false)))
                }
            } finally {
                CSide.unref(cbDataGref)
            }
        }
    }
}
