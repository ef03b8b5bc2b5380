// Stand-in for the jitter buffer of the absent libjitterbuffer-interop: orders packets by sequence and plays them at a steady fill.
package com.ralsalix.stubs

import java.util.TreeMap

object JitterBufferLib {
    // Ordinals of com.ralsalix.jitterbuffer.Result.
    private const val WRITE_OK = 0; private const val READ_OK = 1; private const val BUFFERING = 2
    private const val FRAME_TOO_OLD = 3; private const val DUPLICATE_FRAME = 4; private const val MISSING_FRAME = 5
    private const val BUFFER_EMPTY = 6; private const val ERROR = 7

    class ReadResult(val result: Int, val data: ByteArray)

    /** Holds up to [capacity] packets; playback starts (again) once [target] are buffered. */
    class Buffer(val capacity: Int, val target: Int) {
        val packets = TreeMap<Int, ByteArray>()
        var next: Int? = null          // sequence of the next frame to play, once playing
        var lastPlayed: Int? = null
        val counts = IntArray(12)      // see the COUNT_* indices
        var maxFill = 0

        @Synchronized fun write(sequence: Int, packet: ByteArray): Int {
            counts[ATTEMPTS]++
            val result = when {
                packet.isEmpty() -> ERROR
                packets.containsKey(sequence) -> DUPLICATE_FRAME
                lastPlayed != null && sequence <= lastPlayed!! -> FRAME_TOO_OLD
                else -> {
                    packets[sequence] = packet
                    if (packets.size > capacity) { packets.pollFirstEntry(); counts[DISCARDED]++ }
                    maxFill = maxOf(maxFill, packets.size)
                    counts[RECEIVED]++
                    WRITE_OK
                }
            }
            count(result)
            return result
        }

        @Synchronized fun read(): ReadResult {
            val sequence = next
            val result = when {
                sequence == null && packets.isEmpty() -> ReadResult(BUFFER_EMPTY, ByteArray(0))
                sequence == null && packets.size < target -> ReadResult(BUFFERING, ByteArray(0))
                packets.isEmpty() -> { next = null; ReadResult(BUFFER_EMPTY, ByteArray(0)) }
                else -> {
                    val playing = sequence ?: packets.firstKey()
                    next = playing + 1
                    lastPlayed = playing
                    packets.remove(playing)?.let { ReadResult(READ_OK, it) } ?: ReadResult(MISSING_FRAME, ByteArray(0))
                }
            }
            count(result.result)
            return result
        }

        private fun count(result: Int) {
            when (result) {
                WRITE_OK -> counts[WRITE_OKAY]++; READ_OK -> counts[READ_OKAY]++
                BUFFERING -> counts[BUFFERINGS]++; MISSING_FRAME -> counts[MISSING]++
                BUFFER_EMPTY -> counts[EMPTY]++; FRAME_TOO_OLD -> counts[TOO_OLD]++
                DUPLICATE_FRAME -> counts[DUPLICATES]++; ERROR -> counts[ERRORS]++
            }
        }

        @Synchronized fun reset() { packets.clear(); next = null; lastPlayed = null; counts.fill(0); maxFill = 0 }

        fun stats() = "{\"size\":${packets.size},\"target\":$target,\"received\":${counts[RECEIVED]},\"maxFill\":$maxFill," +
            "\"writeOk\":${counts[WRITE_OKAY]},\"readOk\":${counts[READ_OKAY]},\"buffering\":${counts[BUFFERINGS]}," +
            "\"missing\":${counts[MISSING]},\"discarded\":${counts[DISCARDED]},\"empty\":${counts[EMPTY]}," +
            "\"tooOld\":${counts[TOO_OLD]},\"duplicate\":${counts[DUPLICATES]},\"errors\":${counts[ERRORS]}}"
    }

    private const val RECEIVED = 0; private const val ATTEMPTS = 1; private const val WRITE_OKAY = 2
    private const val READ_OKAY = 3; private const val BUFFERINGS = 4; private const val MISSING = 5
    private const val DISCARDED = 6; private const val EMPTY = 7; private const val TOO_OLD = 8
    private const val DUPLICATES = 9; private const val ERRORS = 10

    private fun buffer(handle: Long) = NativeHeap.get(handle) as Buffer

    /** The two sizes are taken in either order: the larger is the capacity, the smaller the fill that starts playback. */
    @JvmStatic fun jitterbuffer_jitterbuffer_create(a: Int, b: Int, queueSize: Int, param4: Int, param5: Int): Long =
        NativeHeap.put(Buffer(maxOf(a, b), minOf(a, b)))
    @JvmStatic fun jitterbuffer_jitterbuffer_get_version(): Long = NativeHeap.string("jitterbuffer-stub 1.0")
    @JvmStatic fun jitterbuffer_jitterbuffer_destroy(h: Long) = buffer(h).run { synchronized(this) { packets.clear(); next = null } }
    @JvmStatic fun jitterbuffer_jitterbuffer_is_null(h: Long): Boolean = NativeHeap.get(h) == null
    @JvmStatic fun jitterbuffer_jitterbuffer_reset(h: Long) = buffer(h).reset()
    @JvmStatic fun jitterbuffer_jitterbuffer_write_packet(h: Long, sequence: Int, packet: Long): Int =
        try { buffer(h).write(sequence, NativeHeap.bytes(packet)) } finally { NativeHeap.release(packet) }
    @JvmStatic fun jitterbuffer_jitterbuffer_read_frame(h: Long): Long = NativeHeap.put(buffer(h).read())
    @JvmStatic fun jitterbuffer_jitterbuffer_get_stats(h: Long): Long = NativeHeap.string(buffer(h).stats())
    @JvmStatic fun jitterbuffer_jitterbuffer_get_size(h: Long): Int = buffer(h).packets.size
    @JvmStatic fun jitterbuffer_jitterbuffer_get_target_size(h: Long): Int = buffer(h).target
    @JvmStatic fun jitterbuffer_jitterbuffer_get_max_fill(h: Long): Int = buffer(h).maxFill
    @JvmStatic fun jitterbuffer_jitterbuffer_get_frames_received(h: Long): Int = buffer(h).counts[RECEIVED]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_packet_write_attempts(h: Long): Int = buffer(h).counts[ATTEMPTS]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_write_okay_count(h: Long): Int = buffer(h).counts[WRITE_OKAY]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_read_okay_count(h: Long): Int = buffer(h).counts[READ_OKAY]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_buffering_count(h: Long): Int = buffer(h).counts[BUFFERINGS]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_missing_count(h: Long): Int = buffer(h).counts[MISSING]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_discard_count(h: Long): Int = buffer(h).counts[DISCARDED]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_buffer_empty_count(h: Long): Int = buffer(h).counts[EMPTY]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_frame_too_old_count(h: Long): Int = buffer(h).counts[TOO_OLD]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_duplicate_frame_count(h: Long): Int = buffer(h).counts[DUPLICATES]
    @JvmStatic fun jitterbuffer_jitterbuffer_get_error_count(h: Long): Int = buffer(h).counts[ERRORS]
    @JvmStatic fun jitterbuffer_readresult_get_data(h: Long): Long = NativeHeap.binary((NativeHeap.get(h) as ReadResult).data.copyOf())
    @JvmStatic fun jitterbuffer_readresult_get_result(h: Long): Int = (NativeHeap.get(h) as ReadResult).result
}
