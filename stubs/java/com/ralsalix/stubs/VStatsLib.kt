// Stand-in for the absent libvstats-interop: call sessions that record entries, rate them (E-model MOS) and report them to the transport.
package com.ralsalix.stubs

import com.ralsalix.stubs.NativeHeap.Subclass
import java.lang.reflect.Method
import kotlin.math.roundToInt

object VStatsLib {
    class Entry(val packetLoss: Int = 0, val latency: Long = 0, val jitter: Long = 0)
    class Queue(val dispatcher: Long)
    class Task(val body: () -> Unit)
    class Configuration(var first: Long = 0, var second: Long = 0)  // thread runner / UI queue, or transport / observer
    class Session(val transport: Long, val observer: Long) { val entries = ArrayList<Entry>(); var quality = -1 }

    private val instance = NativeHeap.put(Any())
    private var configured = false

    /** Calls back the Kotlin method a wrapper prepared (an async completion). */
    private fun complete(cb: Long, vararg args: Long) { (NativeHeap.get(cb) as Method).invoke(null, *args.toTypedArray()) }

    /** A callback handle for Kotlin to call with (cbData, error[, result]); it is freed once called. */
    private fun callback(done: (Long, Long) -> Unit): Long = NativeHeap.put(done)

    @JvmStatic fun call_void_any_string(cb: Long, cbData: Long, error: Long) = call_void_any_string_CallSession(cb, cbData, error, 0)
    @JvmStatic fun call_void_any_string_CallSession(cb: Long, cbData: Long, error: Long, session: Long) {
        @Suppress("UNCHECKED_CAST")
        try { (NativeHeap.get(cb) as (Long, Long) -> Unit)(error, session) } finally { NativeHeap.release(cb); if (error != 0L) NativeHeap.release(error) }
    }

    /** The mean opinion score of one entry by the E-model, as a CallQuality ordinal (BAD..EXCELLENT). */
    @JvmStatic fun quality(entry: Entry): Int {
        val delay = entry.latency + 2 * entry.jitter + 10
        val r = (93.2 - (if (delay < 160) delay / 40.0 else (delay - 120) / 10.0) - 2.5 * entry.packetLoss).coerceIn(0.0, 100.0)
        val mos = 1 + 0.035 * r + 7e-6 * r * (r - 60) * (100 - r)
        return listOf(2.6, 3.1, 3.6, 4.0).count { mos >= it }
    }

    private fun entry(handle: Long): Entry = when (val e = NativeHeap.get(handle)) {
        is Subclass -> Entry((e.call(3) as Int), e.call(2) as Long, e.call(1) as Long)
        else -> e as Entry
    }

    // Dispatchers, tasks and thread runners: what the wrappers implement is called through its vtable.
    @JvmStatic fun vstats_async_dispatcher_queue(dispatcher: Long): Long = NativeHeap.put(Queue(NativeHeap.retain(dispatcher)))
    @JvmStatic fun vstats_async_dispatcher_run(dispatcher: Long, task: Long) { (NativeHeap.get(dispatcher) as Subclass).call(1, task) }
    @JvmStatic fun vstats_async_task_run(task: Long) {
        when (val t = NativeHeap.get(task)) { is Subclass -> t.call(1); else -> (t as Task).body() }
    }
    @JvmStatic fun vstats_async_task_wait_micros(task: Long): Long = (NativeHeap.get(task) as? Subclass)?.call(2) as? Long ?: 0
    @JvmStatic fun vstats_threadrunner_create_thread(runner: Long, name: Long, task: Long): Boolean =
        (NativeHeap.get(runner) as Subclass).call(1, name, task) as Boolean

    // Configurations: the setters hand back a new reference to the same configuration.
    private fun configuration(h: Long) = NativeHeap.get(h) as Configuration
    private fun set(h: Long, value: Long, first: Boolean): Long {
        val c = configuration(h)
        NativeHeap.retain(value)
        if (first) { NativeHeap.release(c.first); c.first = value } else { NativeHeap.release(c.second); c.second = value }
        return NativeHeap.retain(h)
    }
    @JvmStatic fun vstats_vstatsconfiguration_create(): Long = NativeHeap.put(Configuration())
    @JvmStatic fun vstats_vstatsconfiguration_set_thread_runner(h: Long, runner: Long): Long = set(h, runner, true)
    @JvmStatic fun vstats_vstatsconfiguration_set_ui_queue(h: Long, queue: Long): Long = set(h, queue, false)
    @JvmStatic fun vstats_vstatsconfiguration_get_thread_runner(h: Long): Long = NativeHeap.retain(configuration(h).first)
    @JvmStatic fun vstats_vstatsconfiguration_get_ui_queue(h: Long): Long = NativeHeap.retain(configuration(h).second)
    @JvmStatic fun vstats_callsessionconfiguration_create(): Long = NativeHeap.put(Configuration())
    @JvmStatic fun vstats_callsessionconfiguration_set_transport(h: Long, transport: Long): Long = set(h, transport, true)
    @JvmStatic fun vstats_callsessionconfiguration_set_quality_observer(h: Long, observer: Long): Long = set(h, observer, false)
    @JvmStatic fun vstats_callsessionconfiguration_get_transport(h: Long): Long = NativeHeap.retain(configuration(h).first)
    @JvmStatic fun vstats_callsessionconfiguration_get_quality_observer(h: Long): Long = NativeHeap.retain(configuration(h).second)

    // The library.
    @JvmStatic fun vstats_vstats_setup(configuration: Long): Long { configured = true; return NativeHeap.string("") }
    @JvmStatic fun vstats_vstats_version(): Long = NativeHeap.string("vstats-stub 1.0")
    @JvmStatic fun vstats_vstats_get_instance(): Long {
        check(configured) { "VStats.setup must run before getInstance" }
        return NativeHeap.retain(instance)
    }
    @JvmStatic fun vstats_vstats_create_call_session(self: Long, configuration: Long, cbData: Long, cb: Long) {
        val c = configuration(configuration)
        val session = NativeHeap.put(Session(NativeHeap.retain(c.first), NativeHeap.retain(c.second)))
        complete(cb, cbData, 0, session)
        NativeHeap.release(session)
    }
    @JvmStatic fun vstats_vstats_destroy(self: Long, cbData: Long, cb: Long) = complete(cb, cbData, 0)

    /** Records the entry, tells the observer when the quality bucket changes and writes the entry's report to the transport. */
    @JvmStatic fun vstats_callsession_add_entry(self: Long, entryHandle: Long): Boolean {
        val session = NativeHeap.get(self) as Session
        val entry = entry(entryHandle)
        val quality = quality(entry)
        val changed = synchronized(session) {
            session.entries.add(entry)
            (quality != session.quality).also { session.quality = quality }
        }
        if (changed) (NativeHeap.get(session.observer) as? Subclass)?.call(1, quality)
        val report = "{\"index\":${session.entries.size},\"packet_loss\":${entry.packetLoss},\"latency\":${entry.latency}," +
            "\"jitter\":${entry.jitter},\"quality\":$quality,\"timestamp\":${System.currentTimeMillis()}}"
        val message = NativeHeap.string(report)
        (NativeHeap.get(session.transport) as? Subclass)?.call(1, message, 0L, callback { _, _ -> NativeHeap.release(message) })
            ?: NativeHeap.release(message)
        return true
    }
    @JvmStatic fun vstats_callsession_destroy(self: Long, cbData: Long, cb: Long) {
        (NativeHeap.get(self) as Session).run { synchronized(this) { entries.clear() } }
        complete(cb, cbData, 0)
    }

    // Input entries are values: each setter hands back a new entry.
    @JvmStatic fun vstats_inputentry_create(): Long = NativeHeap.put(Entry())
    @JvmStatic fun vstats_inputentry_get_packet_loss(h: Long): Int = entry(h).packetLoss
    @JvmStatic fun vstats_inputentry_get_latency(h: Long): Long = entry(h).latency
    @JvmStatic fun vstats_inputentry_get_jitter(h: Long): Long = entry(h).jitter
    @JvmStatic fun vstats_inputentry_set_packet_loss(h: Long, v: Int): Long = entry(h).let { NativeHeap.put(Entry(v, it.latency, it.jitter)) }
    @JvmStatic fun vstats_inputentry_set_latency(h: Long, v: Long): Long = entry(h).let { NativeHeap.put(Entry(it.packetLoss, v, it.jitter)) }
    @JvmStatic fun vstats_inputentry_set_jitter(h: Long, v: Long): Long = entry(h).let { NativeHeap.put(Entry(it.packetLoss, it.latency, v)) }

    // Calls from Kotlin on native-made observers and transports (none are native here but Kotlin ones).
    @JvmStatic fun vstats_qualityobserver_on_change(h: Long, quality: Int) { (NativeHeap.get(h) as Subclass).call(1, quality) }
    @JvmStatic fun vstats_transport_write(h: Long, message: Long, cbData: Long, cb: Long) {
        (NativeHeap.get(h) as Subclass).call(1, message, 0L, callback { error, _ -> NativeHeap.release(message); complete(cb, cbData, error) })
    }
}
