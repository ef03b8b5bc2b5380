/*
 * Lets a Kotlin subclass act as a native call session. _lock builds or reuses a native object
 * whose vtable slots call the companion's static handlers. Those handlers look the Kotlin object
 * up with getref and forward addEntry and destroy to it. Only a weak native pointer is kept, so
 * each _lock call either revives the live native object or creates a new one bound to the queue.
 */
package com.ralsalix.vstats

import com.ralsalix.vstats.CSide.Companion.call_void_any_string
import com.ralsalix.vstats.CSide.Companion.getref
import com.ralsalix.vstats.CSide.Companion.prepare
import com.ralsalix.vstats.CSide.Companion.ref
import com.ralsalix.vstats.CSide.Companion.unref
import com.ralsalix.vstats.CSide.Companion.vstats_callsession_subclass
import com.ralsalix.vstats.CSide.Companion.vstats_callsession_weak_destruct
import com.ralsalix.vstats.CSide.Companion.vstats_callsession_weak_lock
import com.ralsalix.vstats.CSide.Companion.vstats_callsession_weak_ptr
import com.ralsalix.vstats.StringUtils.Companion.initString
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class CallSession {
    /**
     * Weak native pointer; it stays 0 until the first _lock creates the native object.
     */
    var _weakSelf: Long = 0L
    var _queue: AsyncQueue?

    constructor (queue: AsyncQueue?) : super() {
        this._queue = queue
    }

    open fun _lock(): CallSessionFromC {
        val ptr = vstats_callsession_weak_lock(_weakSelf)
        if (ptr == 0L) {
            // This is reached only when no live native object exists, so a null queue fails here
            // with a NullPointerException.
            val queue = _queue!!
            val newPtr = vstats_callsession_subclass(
                queue._lock()._self,
                ref(this),
                _vtable_destruct,
                _vtable_addEntry,
                _vtable_destroy

            )
            // Storing only a weak pointer keeps this Kotlin object from pinning the native one;
            // the returned wrapper holds the strong reference.
            _weakSelf = vstats_callsession_weak_ptr(newPtr)
            return CallSessionFromC(newPtr, true)
        } else {
            return CallSessionFromC(ptr, true)
        }
    }

    open fun finalize() {
        vstats_callsession_weak_destruct(_weakSelf)
    }
    abstract fun addEntry(entry: InputEntry): Boolean
    abstract suspend fun destroy()

    companion object {
        // Entry points invoked from native code, registered through prepare()
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun _vtable_destruct_impl(ref: Long, ctx: Long) {
            unref(ref)
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun _vtable_addEntry_impl(ref: Long, ctx: Long, entry: Long): Boolean {
            val target = getref(ref) as CallSession
            // The native entry handle is wrapped with retain=true, so the wrapper takes its own
            // reference and native code keeps the one it passed in.
            return target.addEntry(InputEntryFromC(entry, true))
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun _vtable_destroy_impl(ref: Long, ctx: Long, callbackData: Long, callback: Long) {
            val target = getref(ref) as CallSession
            // destroy suspends, so it runs in a coroutine and reports back through callback: 0
            // means success, otherwise a string built from the caught Exception.
            GlobalScope.launch {
                try {
                    target.destroy()
                    call_void_any_string(callback, callbackData, 0)
                } catch (e: Exception) {
                    call_void_any_string(callback, callbackData, initString(e.toString()))
                }
            }
        }

        // The descriptor must match the handler's parameters: "(JJ)V" is two Long arguments, ref
        // and ctx, with a void return.
        var _vtable_destruct = prepare(CallSession::class.java, "_vtable_destruct_impl", "(JJ)V")

        var _vtable_addEntry = prepare(CallSession::class.java, "_vtable_addEntry_impl", "(JJJ)Z")

        var _vtable_destroy = prepare(CallSession::class.java, "_vtable_destroy_impl", "(JJJJ)V")
    }
}
