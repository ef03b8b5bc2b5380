/*
 * Wraps a native jitter buffer handle stored in _self and forwards each operation to a native
 * function with that handle. The constructor either adopts the given pointer or retains it, and
 * finalize later releases that reference. Counters and sizes come back as Int. getStats returns a
 * copied string whose native copy is then freed. readFrame returns a ReadResultFromC that adopts
 * the returned handle, and writePacket's integer code becomes a Result by ordinal.
 */
package com.ralsalix.jitterbuffer

class JitterBufferFromC internal constructor(pointer: Long, retain: Boolean) : JitterBuffer() {
    var _self: Long = 0

    init {
        // With retain false this object takes over the caller's reference; with true it adds its
        // own, so the caller still owns and must release the original.
        _self = if (retain) CSide.jitterbuffer_jitterbuffer_retain(pointer) else pointer
    }

    fun _retain(): Long {
        return CSide.jitterbuffer_jitterbuffer_retain(_self)
    }

    override fun finalize() {
        // Runs when the JVM finalizes the wrapper and releases the reference taken in init; this
        // is destruct, a different native call from the one destroy makes.
        CSide.jitterbuffer_jitterbuffer_destruct(_lock()._self)
    }

    override fun destroy() {
        CSide.jitterbuffer_jitterbuffer_destroy(_lock()._self)
    }

    override fun getBufferEmptyCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_buffer_empty_count(_lock()._self)
    }

    override fun getBufferingCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_buffering_count(_lock()._self)
    }

    override fun getDiscardCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_discard_count(_lock()._self)
    }

    override fun getDuplicateFrameCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_duplicate_frame_count(_lock()._self)
    }

    override fun getErrorCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_error_count(_lock()._self)
    }

    override fun getFrameTooOldCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_frame_too_old_count(_lock()._self)
    }

    override fun getFramesReceived(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_frames_received(_lock()._self)
    }

    override fun getMaxFill(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_max_fill(_lock()._self)
    }

    override fun getMissingCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_missing_count(_lock()._self)
    }

    override fun getPacketWriteAttempts(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_packet_write_attempts(_lock()._self)
    }

    override fun getReadOkayCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_read_okay_count(_lock()._self)
    }

    override fun getSize(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_size(_lock()._self)
    }

    override fun getStats(): String {
        // Passing true frees the native string right after its bytes are copied into the Kotlin
        // String.
        return StringUtils.c_str(
            CSide.jitterbuffer_jitterbuffer_get_stats(_lock()._self), true
        )
    }

    override fun getTargetSize(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_target_size(_lock()._self)
    }

    override fun getWriteOkayCount(): Int {
        return CSide.jitterbuffer_jitterbuffer_get_write_okay_count(_lock()._self)
    }

    override fun isNull(): Boolean {
        return CSide.jitterbuffer_jitterbuffer_is_null(_lock()._self)
    }

    override fun readFrame(): ReadResult {
        // false because the returned read result is adopted, not retained again; the wrapper's
        // finalize destructs it.
        return ReadResultFromC(
            CSide.jitterbuffer_jitterbuffer_read_frame(
                _lock()._self
            ), false
        )
    }

    override fun reset() {
        CSide.jitterbuffer_jitterbuffer_reset(_lock()._self)
    }

    override fun writePacket(sequence: Int, jbData: ByteArray): Result {
        // The native code indexes Result.values(), so it must follow declaration order: for
        // example 2 maps to BUFFERING, and any value outside 0..7 throws
        // ArrayIndexOutOfBoundsException.
        return Result.values()[CSide.jitterbuffer_jitterbuffer_write_packet(
            _lock()._self, sequence, BinaryUtils.init(jbData)
        )]
    }

    /**
     * Returns itself, so every call above uses this object's own _self.
     */
    override fun _lock(): JitterBufferFromC {
        return this
    }

    companion object
}
