/*
 * Wraps an existing native configuration handle and forwards each accessor to the matching native
 * function. It owns one reference, which is released when the wrapper is finalized. Getter and
 * setter results come back as new wrappers that adopt the returned handle.
 */
package com.ralsalix.vstats

import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_destruct
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_get_quality_observer
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_get_transport
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_retain
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_set_quality_observer
import com.ralsalix.vstats.CSide.Companion.vstats_callsessionconfiguration_set_transport

class CallSessionConfigurationFromC : CallSessionConfiguration {
    var _self: Long

    constructor(handle: Long, retain: Boolean) : super() {
        // retain=true adds a reference to a borrowed handle; false adopts one the caller already
        // owns.
        this._self = if (retain) vstats_callsessionconfiguration_retain(handle) else handle
    }

    override fun _lock(): CallSessionConfigurationFromC {
        // The object is already native-backed, so no vtable subclass is created.
        return this
    }

    fun _retain(): Long {
        return vstats_callsessionconfiguration_retain(_self)
    }

    override fun finalize() {
        vstats_callsessionconfiguration_destruct(_lock()._self)
    }
    override fun setTransport(arg: Transport): CallSessionConfiguration {
        // The native setter yields a configuration handle, which is wrapped without retaining, so
        // each chained call owns its result.
        return CallSessionConfigurationFromC(vstats_callsessionconfiguration_set_transport(_lock()._self, arg._lock()._self), false)
    }
    override fun getTransport(): Transport {
        return TransportFromC(vstats_callsessionconfiguration_get_transport(_lock()._self), false)
    }
    override fun setQualityObserver(arg: QualityObserver): CallSessionConfiguration {
        return CallSessionConfigurationFromC(vstats_callsessionconfiguration_set_quality_observer(_lock()._self, arg._lock()._self), false)
    }
    override fun getQualityObserver(): QualityObserver {
        return QualityObserverFromC(vstats_callsessionconfiguration_get_quality_observer(_lock()._self), false)
    }

    companion object {
    }
}
