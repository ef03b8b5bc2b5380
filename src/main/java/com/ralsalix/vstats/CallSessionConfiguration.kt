/*
 * Mirrors CallSession for a configuration that holds a transport and a quality observer. A Kotlin
 * subclass implements the four accessors, and _lock registers it with native code through a vtable
 * of static handlers. Native callers get back a retained handle to whatever object the Kotlin
 * method returned. The setters return a configuration, so their results chain the same way.
 */
package com.ralsalix.vstats

import com.ralsalix.vstats.CSide.Companion.getref
import com.ralsalix.vstats.CSide.Companion.prepare
import com.ralsalix.vstats.CSide.Companion.ref
import com.ralsalix.vstats.CSide.Companion.unref
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_create
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_subclass
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_weak_destruct
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_weak_lock
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_weak_ptr

abstract class CallSessionConfiguration {
    var _weakSelf: Long

    constructor() : super() {
        // 0 marks that no native counterpart has been created yet.
        this._weakSelf = 0L
    }

    open fun _lock(): CallSessionConfigurationFromC {
        val ptr = vstats_callsessionconfiguration_weak_lock(_weakSelf)
        if (ptr == 0L) {
            // Arguments are positional, so the handlers go in the order the native subclass
            // function expects.
            val newPtr = vstats_callsessionconfiguration_subclass(
                ref(this),
                _vtable_destruct,
                _vtable_getTransport,
                _vtable_setTransport,
                _vtable_getQualityObserver,
                _vtable_setQualityObserver

            )
            _weakSelf = vstats_callsessionconfiguration_weak_ptr(newPtr)
            return CallSessionConfigurationFromC(newPtr, true)
        } else {
            return CallSessionConfigurationFromC(ptr, true)
        }
    }

    open fun finalize() {
        vstats_callsessionconfiguration_weak_destruct(_weakSelf)
    }
    abstract fun setTransport(arg: Transport): CallSessionConfiguration
    abstract fun getTransport(): Transport
    abstract fun setQualityObserver(arg: QualityObserver): CallSessionConfiguration
    abstract fun getQualityObserver(): QualityObserver

    companion object {
        // Entry points invoked from native code, registered through prepare()
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun _vtable_destruct_impl(ref: Long, ctx: Long) {
            unref(ref)
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun _vtable_getTransport_impl(ref: Long, ctx: Long): Long {
            val target = getref(ref) as CallSessionConfiguration
            // _retain adds a reference for native code to own. The temporary FromC wrapper drops
            // only its own reference when it is finalized, so the object stays alive on the native
            // side.
            return target.getTransport()._lock()._retain()
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun _vtable_setTransport_impl(ref: Long, ctx: Long, stats: Long): Long {
            val target = getref(ref) as CallSessionConfiguration
            // The incoming handle is wrapped with retain=true, so the wrapper owns a separate
            // reference and the native caller keeps its own.
            return target.setTransport(TransportFromC(stats, true))._lock()._retain()
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun _vtable_getQualityObserver_impl(ref: Long, ctx: Long): Long {
            val target = getref(ref) as CallSessionConfiguration
            return target.getQualityObserver()._lock()._retain()
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun _vtable_setQualityObserver_impl(ref: Long, ctx: Long, stats: Long): Long {
            val target = getref(ref) as CallSessionConfiguration
            // Whatever configuration setQualityObserver returns is locked first, so a Kotlin-only
            // subclass gets a native object before its handle is retained and returned.
            return target.setQualityObserver(QualityObserverFromC(stats, true))._lock()._retain()
        }

        @JvmStatic
        fun create(): CallSessionConfiguration {
            // retain=false takes over the reference returned by the create call instead of adding
            // a second one.
            return CallSessionConfigurationFromC(vstats_callsessionconfiguration_create(), false)
        }

        var _vtable_destruct = prepare(CallSessionConfiguration::class.java, "_vtable_destruct_impl", "(JJ)V")

        /**
         * "(JJ)J" means two Long parameters and a Long return: ref and ctx go in, and a retained
         * handle comes out.
         */
        var _vtable_getTransport = prepare(CallSessionConfiguration::class.java, "_vtable_getTransport_impl", "(JJ)J")

        var _vtable_setTransport = prepare(CallSessionConfiguration::class.java, "_vtable_setTransport_impl", "(JJJ)J")

        var _vtable_getQualityObserver = prepare(CallSessionConfiguration::class.java, "_vtable_getQualityObserver_impl", "(JJ)J")

        var _vtable_setQualityObserver = prepare(CallSessionConfiguration::class.java, "_vtable_setQualityObserver_impl", "(JJJ)J")

    }
}
