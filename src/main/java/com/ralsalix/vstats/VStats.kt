/*
 * Lets a Kotlin subclass act as the native VStats object and exposes static entry points into the
 * native library. _lock reuses the native object behind the weak pointer, or creates a native
 * subclass holding a global reference to this object and the destruct, destroy and
 * createCallSession entry points. Native code invokes the _impl functions, which run the suspend
 * methods in coroutines and report back through native callbacks. When the native side releases
 * its reference, _vtable_destruct_impl drops the global reference.
 */
package com.ralsalix.vstats

import com.ralsalix.vstats.StringUtils.Companion.c_str
import com.ralsalix.vstats.StringUtils.Companion.initString
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class VStats(var _queue : AsyncQueue?) {
    var _weakSelf: Long = 0
    open fun _lock(): VStatsFromC {
        // Zero means no native object is reachable, so one is created below.
        var selfPointer = CSide.vstats_vstats_weak_lock(_weakSelf)
        if (selfPointer != 0L) {
            return VStatsFromC(selfPointer, true)
        }
        selfPointer = CSide.vstats_vstats_subclass(_queue!!._lock()._self, CSide.ref(this), _vtable_destruct, _vtable_destroy, _vtable_createCallSession)
        _weakSelf = CSide.vstats_vstats_weak_ptr(selfPointer)
        return VStatsFromC(selfPointer, true)
    }
    open fun finalize() {
        CSide.vstats_vstats_weak_destruct(_weakSelf)
    }
    abstract suspend fun createCallSession(callSessionConfiguration: CallSessionConfiguration) : CallSession
    abstract suspend fun destroy()
    companion object {
        var _vtable_destruct: Long = CSide.prepare(VStats::class.java, "_vtable_destruct_impl", "(JJ)V")

        // Called from native code when the native side releases its reference
        @JvmStatic
        fun _vtable_destruct_impl(grefPointer: Long, reserved: Long) {
            CSide.unref(grefPointer)
        }

        var _vtable_createCallSession: Long = CSide.prepare(VStats::class.java, "_vtable_createCallSession_impl", "(JJJJJ)V")

        // Called from native code; reports the created session or the error through the native callback
        @JvmStatic
        fun _vtable_createCallSession_impl(grefPointer: Long,
                                           reserved: Long,
                                           clonedConfiguration: Long,
                                           cbData: Long,
                                           cb: Long) {
            val obj = CSide.getref(grefPointer) as VStats
            // The configuration is wrapped before launching, so the coroutine works on a Kotlin
            // object rather than the raw pointer.
            val configuration: CallSessionConfiguration = CallSessionConfigurationFromC(clonedConfiguration, true)
            GlobalScope.launch {
                try {
                    val callSession = obj.createCallSession(configuration)
                    // The callback takes an error string and a session pointer: success sends 0
                    // and the session's native pointer, failure sends the error text and 0.
                    CSide.call_void_any_string_CallSession(cb, cbData, 0, callSession._lock()._self)
                } catch (exception: Exception) {
                    CSide.call_void_any_string_CallSession(cb, cbData, exception.toString().initString(), 0)
                }
            }
        }

        var _vtable_destroy: Long = CSide.prepare(VStats::class.java, "_vtable_destroy_impl", "(JJJJ)V")

        // Called from native code; reports the result through the native callback
        @JvmStatic
        fun _vtable_destroy_impl(grefPointer: Long,
                                 reserved: Long,
                                 cbData: Long,
                                 cb: Long) {
            // As with write in Transport, destroy runs in a coroutine, and 0 in the string slot
            // means success.
            val obj = CSide.getref(grefPointer) as VStats
            GlobalScope.launch {
                try {
                    obj.destroy()
                    CSide.call_void_any_string(cb, cbData, 0)
                } catch (exception: Exception) {
                    CSide.call_void_any_string(cb, cbData, exception.toString().initString())
                }
            }
        }

        @JvmStatic
        fun getInstance() : VStats {
            // The returned pointer is adopted without an extra retain, since needsLocking is
            // false.
            return VStatsFromC(CSide.vstats_vstats_get_instance(), false)
        }

        @JvmStatic
        fun setup(arg: VStatsConfiguration) : String? {
            // The configuration's native pointer comes through its _lock.
            return CSide.vstats_vstats_setup(arg._lock()._self).c_str(true)
        }

        @JvmStatic
        fun version() : String? {
            return CSide.vstats_vstats_version().c_str(true)
        }
    }
}
