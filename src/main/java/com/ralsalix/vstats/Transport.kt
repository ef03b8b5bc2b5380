/*
 * Lets a Kotlin subclass act as a native transport object. _lock first tries to reach an existing
 * native object through the stored weak pointer. Failing that, it creates a native subclass that
 * holds a global reference to this object plus the prepared write and destruct entry points.
 * Native code then calls _vtable_write_impl, which runs write in a coroutine and reports the
 * outcome through the native callback.
 */
package com.ralsalix.vstats

import com.ralsalix.vstats.StringUtils.Companion.c_str
import com.ralsalix.vstats.StringUtils.Companion.initString
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class Transport(var _queue : AsyncQueue?) {
    var _weakSelf: Long = 0
    open fun _lock(): TransportFromC {
        // A zero result means no native object is reachable through the weak pointer, so a new
        // native subclass is made below.
        var selfPointer = CSide.vstats_transport_weak_lock(_weakSelf)
        if (selfPointer != 0L) {
            return TransportFromC(selfPointer, true)
        }
        // _queue must be non-null here or the !! throws.
        selfPointer = CSide.vstats_transport_subclass(_queue!!._lock()._self, CSide.ref(this), _vtable_destruct, _vtable_write)
        _weakSelf = CSide.vstats_transport_weak_ptr(selfPointer)
        // The new subclass's reference is already owned, so it is adopted, not retained again.
        return TransportFromC(selfPointer, false)
    }
    open fun finalize() {
        CSide.vstats_transport_weak_destruct(_weakSelf)
    }
    abstract suspend fun write(message: String)
    companion object {
        var _vtable_destruct: Long = CSide.prepare(Transport::class.java, "_vtable_destruct_impl", "(JJ)V")

        // Called from native code when the native side releases its reference
        @JvmStatic
        fun _vtable_destruct_impl(grefPointer: Long, reserved: Long) {
            CSide.unref(grefPointer)
        }

        var _vtable_write: Long = CSide.prepare(Transport::class.java, "_vtable_write_impl", "(JJJJJ)V")

        // Called from native code; reports the result through the native callback
        @JvmStatic
        fun _vtable_write_impl(grefPointer: Long,
                               reserved: Long,
                               message: Long,
                               cbData: Long,
                               cb: Long) {
            val obj = CSide.getref(grefPointer) as Transport
            val msg = message.c_str(false)
            GlobalScope.launch {
                try {
                    obj.write(msg)
                    // Passing 0 as the error string tells native code that the write succeeded.
                    CSide.call_void_any_string(cb, cbData, 0)
                } catch (exception: Exception) {
                    CSide.call_void_any_string(cb, cbData, exception.toString().initString())
                }
            }
        }
    }
}
