// Stand-in for the handle runtime of the absent ralsalix native libraries: handles are keys of this table.
package com.ralsalix.stubs

import java.lang.reflect.Method

object NativeHeap {
    private class Entry(val value: Any, var count: Int)
    private class Weak(val target: Long)
    class Bytes(var data: ByteArray)
    /** A native object whose methods are Kotlin functions (the `_vtable_*` prepared by the wrappers). */
    class Subclass(val ref: Long, private val vtable: LongArray) {
        fun call(slot: Int, vararg args: Any?): Any? = (get(vtable[slot]) as Method).invoke(null, ref, 0L, *args)
    }

    private val entries = HashMap<Long, Entry>()
    private var next = 1L

    @JvmStatic @Synchronized fun put(value: Any): Long = (next++).also { entries[it] = Entry(value, 1) }
    @JvmStatic @Synchronized fun get(handle: Long): Any? = entries[handle]?.value
    @JvmStatic @Synchronized fun retain(handle: Long): Long = handle.also { entries[it]?.let { e -> e.count++ } }
    @JvmStatic fun release(handle: Long) {
        val dead = synchronized(this) { entries[handle]?.takeIf { --it.count <= 0 }?.let { entries.remove(handle)!!.value } }
        (dead as? Subclass)?.call(0)
    }
    @JvmStatic fun weakPtr(handle: Long): Long = put(Weak(handle))
    @JvmStatic @Synchronized fun weakLock(weak: Long): Long {
        val target = (get(weak) as? Weak)?.target ?: return 0
        return if (entries.containsKey(target)) retain(target) else 0
    }
    @JvmStatic fun subclass(slots: LongArray): Long = put(Subclass(slots[0], slots.copyOfRange(1, slots.size)))
    /** As subclass, for objects whose calls native would post on the given queue: here they run on the caller's thread. */
    @JvmStatic fun subclassOnQueue(slots: LongArray): Long = subclass(slots.copyOfRange(1, slots.size))

    // The runtime calls every wrapper makes.
    @JvmStatic fun ref(value: Any): Long = put(value)
    @JvmStatic fun getref(handle: Long): Any? = get(handle)
    @JvmStatic fun unref(handle: Long) = release(handle)
    @JvmStatic fun prepare(owner: Any, name: String, signature: String): Long =
        put((owner as Class<*>).methods.first { it.name == name })
    @JvmStatic fun memcpy(address: Long, data: ByteArray) { data.copyInto((get(address) as Bytes).data) }
    @JvmStatic fun memget(address: Long, size: Long): ByteArray = (get(address) as Bytes).data.copyOf(size.toInt())

    // Binaries and strings: a binary's data address is its own handle.
    @JvmStatic fun binary_init(size: Long): Long = put(Bytes(ByteArray(size.toInt())))
    @JvmStatic fun binary_data(handle: Long): Long = handle
    @JvmStatic fun binary_size(handle: Long): Long = (get(handle) as Bytes).data.size.toLong()
    @JvmStatic fun binary(data: ByteArray): Long = put(Bytes(data))
    @JvmStatic fun bytes(handle: Long): ByteArray = (get(handle) as Bytes).data
    @JvmStatic fun string_init(cstr: ByteArray): Long = put(Bytes(cstr.copyOf(cstr.indexOf(0).let { if (it < 0) cstr.size else it })))
    @JvmStatic fun string_c_str(handle: Long): ByteArray = bytes(handle)
    @JvmStatic fun string_size(handle: Long): Long = binary_size(handle)
    @JvmStatic fun string(value: String): Long = put(Bytes(value.toByteArray()))
    @JvmStatic fun text(handle: Long): String = String(bytes(handle))

    // Lists of 16-bit samples.
    @JvmStatic fun list_i16_init(): Long = put(ArrayList<Short>())
    @JvmStatic fun list_i16_push_back(handle: Long, value: Short) { list(handle).add(value) }
    @JvmStatic fun list_i16_at(handle: Long, index: Long): Short = list(handle)[index.toInt()]
    @JvmStatic fun list_i16_size(handle: Long): Long = list(handle).size.toLong()
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun list(handle: Long): ArrayList<Short> = get(handle) as ArrayList<Short>
}
