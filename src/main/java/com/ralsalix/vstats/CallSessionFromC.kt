/*
 * Wraps a native call session handle. addEntry is forwarded directly, and the native asynchronous
 * destroy becomes a suspending call. destroy parks a CompletableDeferred behind a ref handle, and
 * the native side finishes it through destroy_async_cb, which then releases that handle.
 */
package com.ralsalix.vstats

import com.ralsalix.vstats.CSide.Companion.getref
import com.ralsalix.vstats.CSide.Companion.prepare
import com.ralsalix.vstats.CSide.Companion.ref
import com.ralsalix.vstats.CSide.Companion.unref
import com.ralsalix.vstats.CSide.Companion.vstats_callsession_add_entry
import com.ralsalix.vstats.CSide.Companion.vstats_callsession_destroy
import com.ralsalix.vstats.CSide.Companion.vstats_callsession_destruct
import com.ralsalix.vstats.CSide.Companion.vstats_callsession_retain
import com.ralsalix.vstats.StringUtils.Companion.c_str
import kotlinx.coroutines.CompletableDeferred

class CallSessionFromC : CallSession {
    var _self: Long

    /**
     * No queue is passed because the overridden _lock returns this and never reads _queue.
     */
    constructor(handle: Long, retain: Boolean) : super(null as AsyncQueue?) {
        this._self = if (retain) vstats_callsession_retain(handle) else handle
    }

    override fun _lock(): CallSessionFromC {
        return this
    }

    fun _retain(): Long {
        return vstats_callsession_retain(_self)
    }

    override fun finalize() {
        vstats_callsession_destruct(_lock()._self)
    }
    override fun addEntry(entry: InputEntry): Boolean {
        return vstats_callsession_add_entry(_lock()._self, entry._lock()._self)
    }
    override suspend fun destroy() {
        val completable = CompletableDeferred<Unit>()
        // ref keeps the deferred reachable while native code holds only its handle.
        vstats_callsession_destroy(_lock()._self, ref(completable), destroy_async_cb)
        // await rethrows the exception set by completeExceptionally, so a native error surfaces to
        // the caller of destroy.
        return completable.await()
    }

    companion object {
        // Completion callback from native code; a non-zero error string fails the deferred
        @JvmStatic
        fun destroy_async_cb_impl(ref: Long, errorCString: Long) {
            try {
                // A value of 0 means success; any other value is read as a C string holding the
                // error message.
                if (errorCString == 0L) {
                    val completable = getref(ref) as CompletableDeferred<Unit>
                    completable.complete(Unit)
                } else {
                    val completable = getref(ref) as CompletableDeferred<Unit>
                    val exc = Exception(c_str(errorCString, false))
                    completable.completeExceptionally(exc)
                }
            } finally {
                // This runs on both paths, so the handle taken in destroy is released whether
                // success or failure is reported.
                unref(ref)
            }
        }

        var destroy_async_cb = prepare(CallSessionFromC::class.java,
            "destroy_async_cb_impl",
            "(JJ)V"
        )

    }
}
