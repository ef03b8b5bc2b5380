/*
 * Declares the JNI entry points of the vstats-interop library as static methods on CSide, so Java
 * and Kotlin can call them without an instance. Every native object crosses the boundary as a Long
 * handle, byte data and strings as ByteArray, and callbacks as a pair of Long handles. For each
 * object type the functions fall into three kinds: lifetime calls, the type's own operations, and
 * a subclass call that builds a native object from JVM-side method handles. Nothing here checks a
 * handle; any Long reaches native code as is.
 */
package com.ralsalix.vstats

/**
 * Native bindings of libvstats-interop. Handles are plain Long values; each one created must be
 * released by its destruct call. Async calls take a callback data handle and a callback, which
 * native calls exactly once (the call_void_any_string* functions invoke a callback native passed in).
 */
class CSide {
    companion object {
        /**
         * ref turns any JVM object into a Long, getref turns that Long back into the object, and
         * unref ends its use. The subclass calls below take such a ref among their arguments.
         */
        @JvmStatic external fun ref(arg0: Any): Long
        @JvmStatic external fun getref(arg0: Long): Any
        @JvmStatic external fun unref(arg0: Long)
        @JvmStatic external fun prepare(arg0: Any, arg1: String, arg2: String): Long
        /**
         * JVM code does not read native memory directly: bytes come back as a ByteArray from
         * memget and go in as a ByteArray to memcpy, next to Long values.
         */
        @JvmStatic external fun memget(arg0: Long, arg1: Long): ByteArray
        @JvmStatic external fun memcpy(arg0: Long, arg1: ByteArray)
        /**
         * These two take cb before cbData, the reverse of the async calls below, which take cbData
         * then cb. error is a Long handle, and the CallSession variant adds the session handle as
         * a fourth argument.
         */
        @JvmStatic external fun call_void_any_string(cb: Long, cbData: Long, error: Long)
        @JvmStatic external fun call_void_any_string_CallSession(cb: Long, cbData: Long, error: Long, session: Long)
        /**
         * data and size return Long values, not a ByteArray, and destruct releases the buffer made
         * by init.
         */
        @JvmStatic external fun vstats_binary_init(size: Long): Long
        @JvmStatic external fun vstats_binary_data(ptr: Long): Long
        @JvmStatic external fun vstats_binary_size(ptr: Long): Long
        @JvmStatic external fun vstats_binary_destruct(ptr: Long)
        /**
         * Strings cross as ByteArray in both directions, never as a Kotlin String, so the caller
         * picks the encoding.
         */
        @JvmStatic external fun vstats_string_init(cstr: ByteArray): Long
        @JvmStatic external fun vstats_string_c_str(ptr: Long): ByteArray
        @JvmStatic external fun vstats_string_destruct(ptr: Long)
        /**
         * Every type from here down gets retain, destruct and weak_destruct, and all but
         * async_queue also get weak_ptr and weak_lock. All of them take or return plain Long, so a
         * handle of the wrong type still compiles.
         */
        @JvmStatic external fun vstats_async_queue_retain(ptr: Long): Long
        @JvmStatic external fun vstats_async_queue_destruct(ptr: Long)
        @JvmStatic external fun vstats_async_queue_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_async_dispatcher_retain(ptr: Long): Long
        @JvmStatic external fun vstats_async_dispatcher_destruct(ptr: Long)
        @JvmStatic external fun vstats_async_dispatcher_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_async_dispatcher_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_async_dispatcher_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_async_task_retain(ptr: Long): Long
        @JvmStatic external fun vstats_async_task_destruct(ptr: Long)
        @JvmStatic external fun vstats_async_task_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_async_task_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_async_task_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_threadrunner_retain(ptr: Long): Long
        @JvmStatic external fun vstats_threadrunner_destruct(ptr: Long)
        @JvmStatic external fun vstats_threadrunner_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_threadrunner_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_threadrunner_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_vstatsconfiguration_retain(ptr: Long): Long
        @JvmStatic external fun vstats_vstatsconfiguration_destruct(ptr: Long)
        @JvmStatic external fun vstats_vstatsconfiguration_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_vstatsconfiguration_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_vstatsconfiguration_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_vstats_retain(ptr: Long): Long
        @JvmStatic external fun vstats_vstats_destruct(ptr: Long)
        @JvmStatic external fun vstats_vstats_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_vstats_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_vstats_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_callsessionconfiguration_retain(ptr: Long): Long
        @JvmStatic external fun vstats_callsessionconfiguration_destruct(ptr: Long)
        @JvmStatic external fun vstats_callsessionconfiguration_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_callsessionconfiguration_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_callsessionconfiguration_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_callsession_retain(ptr: Long): Long
        @JvmStatic external fun vstats_callsession_destruct(ptr: Long)
        @JvmStatic external fun vstats_callsession_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_callsession_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_callsession_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_inputentry_retain(ptr: Long): Long
        @JvmStatic external fun vstats_inputentry_destruct(ptr: Long)
        @JvmStatic external fun vstats_inputentry_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_inputentry_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_inputentry_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_qualityobserver_retain(ptr: Long): Long
        @JvmStatic external fun vstats_qualityobserver_destruct(ptr: Long)
        @JvmStatic external fun vstats_qualityobserver_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_qualityobserver_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_qualityobserver_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_transport_retain(ptr: Long): Long
        @JvmStatic external fun vstats_transport_destruct(ptr: Long)
        @JvmStatic external fun vstats_transport_weak_destruct(ptr: Long)
        @JvmStatic external fun vstats_transport_weak_ptr(ptr: Long): Long
        @JvmStatic external fun vstats_transport_weak_lock(ptr: Long): Long
        @JvmStatic external fun vstats_async_dispatcher_queue(ptr: Long): Long
        @JvmStatic external fun vstats_async_dispatcher_run(ptr: Long, task: Long)
        /**
         * Each subclass call takes a ref plus one Long per method of the type, in the order of its
         * parameter list, and returns the new object's handle; because all are Long, swapping two
         * method handles still compiles.
         */
        @JvmStatic external fun vstats_async_dispatcher_subclass(ref: Long, destruct: Long, run: Long): Long
        @JvmStatic external fun vstats_async_task_run(ptr: Long)
        @JvmStatic external fun vstats_async_task_wait_micros(ptr: Long): Long
        @JvmStatic external fun vstats_async_task_subclass(ref: Long, destruct: Long, run: Long, waitMicros: Long): Long
        /**
         * The thread name is passed as a Long handle, not a ByteArray, and the result is a
         * Boolean.
         */
        @JvmStatic external fun vstats_threadrunner_create_thread(ptr: Long, name: Long, task: Long): Boolean
        @JvmStatic external fun vstats_threadrunner_subclass(ref: Long, destruct: Long, createThread: Long): Long
        @JvmStatic external fun vstats_vstatsconfiguration_create(): Long
        @JvmStatic external fun vstats_vstatsconfiguration_set_thread_runner(ptr: Long, runner: Long): Long
        @JvmStatic external fun vstats_vstatsconfiguration_set_ui_queue(ptr: Long, queue: Long): Long
        @JvmStatic external fun vstats_vstatsconfiguration_get_thread_runner(ptr: Long): Long
        @JvmStatic external fun vstats_vstatsconfiguration_get_ui_queue(ptr: Long): Long
        /**
         * The parameter list puts getters before setters, the reverse of the set-then-get order
         * declared above it.
         */
        @JvmStatic external fun vstats_vstatsconfiguration_subclass(ref: Long, destruct: Long, getUiQueue: Long, getThreadRunner: Long, setUiQueue: Long, setThreadRunner: Long): Long
        @JvmStatic external fun vstats_vstats_setup(configuration: Long): Long
        @JvmStatic external fun vstats_vstats_version(): Long
        @JvmStatic external fun vstats_vstats_get_instance(): Long
        /**
         * create_call_session returns nothing; its result comes through cb, called with cbData.
         * destroy uses the same cbData-then-cb order.
         */
        @JvmStatic external fun vstats_vstats_create_call_session(ptr: Long, configuration: Long, cbData: Long, cb: Long)
        @JvmStatic external fun vstats_vstats_destroy(ptr: Long, cbData: Long, cb: Long)
        /**
         * The vstats, callsession and transport subclass calls take a queue handle before ref; the
         * other subclass calls do not.
         */
        @JvmStatic external fun vstats_vstats_subclass(queue: Long, ref: Long, destruct: Long, destroy: Long, createCallSession: Long): Long
        @JvmStatic external fun vstats_callsessionconfiguration_create(): Long
        @JvmStatic external fun vstats_callsessionconfiguration_set_transport(ptr: Long, transport: Long): Long
        @JvmStatic external fun vstats_callsessionconfiguration_get_transport(ptr: Long): Long
        @JvmStatic external fun vstats_callsessionconfiguration_set_quality_observer(ptr: Long, observer: Long): Long
        @JvmStatic external fun vstats_callsessionconfiguration_get_quality_observer(ptr: Long): Long
        @JvmStatic external fun vstats_callsessionconfiguration_subclass(ref: Long, destruct: Long, getTransport: Long, setTransport: Long, getQualityObserver: Long, setQualityObserver: Long): Long
        @JvmStatic external fun vstats_callsession_add_entry(ptr: Long, entry: Long): Boolean
        @JvmStatic external fun vstats_callsession_destroy(ptr: Long, cbData: Long, cb: Long)
        @JvmStatic external fun vstats_callsession_subclass(queue: Long, ref: Long, destruct: Long, addEntry: Long, destroy: Long): Long
        @JvmStatic external fun vstats_inputentry_create(): Long
        /**
         * Packet loss is an Int while latency and jitter are Long. The subclass call lists the
         * getters as jitter, latency, packet loss, then the setters in that same order.
         */
        @JvmStatic external fun vstats_inputentry_get_packet_loss(ptr: Long): Int
        @JvmStatic external fun vstats_inputentry_set_packet_loss(ptr: Long, packetLoss: Int): Long
        @JvmStatic external fun vstats_inputentry_get_latency(ptr: Long): Long
        @JvmStatic external fun vstats_inputentry_set_latency(ptr: Long, latency: Long): Long
        @JvmStatic external fun vstats_inputentry_get_jitter(ptr: Long): Long
        @JvmStatic external fun vstats_inputentry_set_jitter(ptr: Long, jitter: Long): Long
        @JvmStatic external fun vstats_inputentry_subclass(ref: Long, destruct: Long, getJitter: Long, getLatency: Long, getPacketLoss: Long, setJitter: Long, setLatency: Long, setPacketLoss: Long): Long
        @JvmStatic external fun vstats_qualityobserver_on_change(ptr: Long, quality: Int)
        @JvmStatic external fun vstats_qualityobserver_subclass(ref: Long, destruct: Long, onChange: Long): Long
        /**
         * write takes a message handle and returns nothing, answering through cb with cbData.
         */
        @JvmStatic external fun vstats_transport_write(ptr: Long, message: Long, cbData: Long, cb: Long)
        @JvmStatic external fun vstats_transport_subclass(queue: Long, ref: Long, destruct: Long, write: Long): Long

        /**
         * The companion's init runs when CSide is first initialized, which happens on the first
         * call to any method here, so the library loads before any native call. If loading fails,
         * that first call throws.
         */
        init {
            System.loadLibrary("vstats-interop")
        }
    }
}
