package com.ralsalix.jitterbuffer

/**
 * A Jitter Buffer.<br>
 */
abstract class JitterBuffer {
    /**
     * Lock the jitterbuffer_t as jnienv()<br>
     *
     * @return a JNI accessor for the jitterbuffer_t
     */
    open fun _lock(): JitterBufferFromC {
        var lptr = CSide.jitterbuffer_jitterbuffer_weak_lock(_weakSelf)
        if (lptr == 0L) {
            // A zero result means there is no live native object behind this instance yet.
            // _weakSelf starts at 0, so the first call always builds one.
            val ptr = CSide.ref(this)
            // The vtable arguments are positional. Their order must match the native subclass
            // constructor, or native calls reach the wrong Kotlin method.
            lptr = CSide.jitterbuffer_jitterbuffer_subclass(
                    ptr,
                    _vtable_destruct,
                    _vtable_isNull,
                    _vtable_destroy,
                    _vtable_writePacket,
                    _vtable_readFrame,
                    _vtable_reset,
                    _vtable_getSize,
                    _vtable_getTargetSize,
                    _vtable_getStats,
                    _vtable_getFramesReceived,
                    _vtable_getMaxFill,
                    _vtable_getPacketWriteAttempts,
                    _vtable_getWriteOkayCount,
                    _vtable_getReadOkayCount,
                    _vtable_getBufferingCount,
                    _vtable_getMissingCount,
                    _vtable_getDiscardCount,
                    _vtable_getBufferEmptyCount,
                    _vtable_getFrameTooOldCount,
                    _vtable_getDuplicateFrameCount,
                    _vtable_getErrorCount
            )
            // Keeping only a weak pointer lets later _lock calls reuse this native object instead
            // of making a second one. It also avoids a strong link from Kotlin back to native.
            _weakSelf = CSide.jitterbuffer_jitterbuffer_weak_ptr(lptr)
            // Both paths return a wrapper with the flag set to true, while create passes false.
            return JitterBufferFromC(lptr, true)
        }
        return JitterBufferFromC(lptr, true)
    }

    /**
     * The _weakRef for _lock
     */
    var _weakSelf: Long = 0

    /**
     * Clean up the weak ref to the subclass, when the subclass is dead.<br>
     */

    open fun finalize() {
        // If _lock was never called, _weakSelf is still 0 and that value is passed here.
        CSide.jitterbuffer_jitterbuffer_weak_destruct(_weakSelf)
    }

    /**
     * Destroys all buffered frames/packets<br>
     */

    abstract fun destroy()

    /**
     * Is jitterbuffer_t NULL?<br>
     *
     * @return _True_ if the jitterbuffer_t is NULL otherwise _False_.
     */

    abstract fun isNull(): Boolean

    /**
     * Insert an audio packet into the jitter buffer.<br>
     *
     * @param sequence The packet's sequence number
     * @param packet   The packet data
     * @return Result<br>@see com.ralsalix.jitterbuffer#Result<br>
     */

    abstract fun writePacket(sequence: Int, packet: ByteArray): Result

    /**
     * Reads the frame at cursor position.<br>
     *
     * @return The decoded frame data
     */

    abstract fun readFrame(): ReadResult

    /**
     * Resets all the jitter buffer statistics and destroys all buffered frames/packets.<br>
     */

    abstract fun reset()

    /**
     * Returns the number of buffered frames.<br>
     *
     * @return Buffered frame count
     */

    abstract fun getSize(): Int

    /**
     * Returns the target number of buffered frames.<br>
     *
     * @return Target buffered frame count
     */

    abstract fun getTargetSize(): Int

    /**
     * Returns the JitterBuffer stats.<br>
     *
     * @return Statistics dictionary
     */

    abstract fun getStats(): String

    /**
     * Number of frames received.<br>
     *
     * @return Frames received
     */

    abstract fun getFramesReceived(): Int

    /**
     * Max buffer fill<br>
     *
     * @return Max fill
     */

    abstract fun getMaxFill(): Int

    /**
     * Number of attempted packet writes.<br>
     *
     * @return packet writes count
     */

    abstract fun getPacketWriteAttempts(): Int

    /**
     * Number of successful packet writes.<br>
     *
     * @return write ok count
     */

    abstract fun getWriteOkayCount(): Int

    /**
     * Number of frames popped from the buffer by readFrame().<br>
     *
     * @return frames read
     */

    abstract fun getReadOkayCount(): Int

    /**
     * Number of frames that needed to be buffered up to the target fill.<br>
     *
     * @return buffering events
     */

    abstract fun getBufferingCount(): Int

    /**
     * Number of missed frames that needed to be accounted for.<br>
     *
     * @return the missed frame count
     */

    abstract fun getMissingCount(): Int

    /**
     * Number of discarded frames.<br>
     *
     * @return Discarded frames count
     */

    abstract fun getDiscardCount(): Int

    /**
     * Number of attempts to read an empty buffer.<br>
     *
     * @return Read Empty buffer counts
     */

    abstract fun getBufferEmptyCount(): Int

    /**
     * Number of frames that were too old.<br>
     *
     * @return Old frames count
     */

    abstract fun getFrameTooOldCount(): Int

    /**
     * Number of duplicate packet writes.<br>
     *
     * @return duplicate frame counts
     */

    abstract fun getDuplicateFrameCount(): Int

    /**
     * Number of packet /size errors.<br>
     *
     * @return Packet/size error counts
     */

    abstract fun getErrorCount(): Int


    /**
     * The vtable fields below are filled in when this companion is first initialised. That always
     * happens before _lock can read them.
     */
    companion object {

        /**
         * Create a jitterbuffer_t<br>
         *
         * @return A native-backed JitterBuffer
         */
        @JvmStatic
        fun create(minBuffer: Int, maxBuffer: Int, queueSize: Int, param4: Int, param5: Int): JitterBuffer {
            // Unlike _lock, this wraps a buffer created on the native side with the flag set to
            // false. No Kotlin subclass stands behind it.
            return JitterBufferFromC(CSide.jitterbuffer_jitterbuffer_create(minBuffer, maxBuffer, queueSize, param4, param5), false)
        }

        /**
         * Get the version string.<br>
         *
         * @return The version string
         */
        @JvmStatic
        fun getVersion(): String {
            // The flag passed to c_str differs from the false passed to BinaryUtils.data for
            // packets.
            return StringUtils.c_str(CSide.jitterbuffer_jitterbuffer_get_version(), true)
        }

        /**
         * VTable methods<br>
         */
        @JvmStatic
        fun _vtable_destruct_impl(this_cptr: Long, this_scptr: Long) {
            // This releases the handle taken by CSide.ref in _lock. After this, getref on
            // this_cptr no longer reaches this object.
            CSide.unref(this_cptr)
        }

        var _vtable_destruct = CSide.prepare(JitterBuffer::class.java, "_vtable_destruct_impl", "(JJ)V")

        @JvmStatic
        fun _vtable_isNull_impl(this_cptr: Long, this_scptr: Long): Boolean {
            // this_cptr is the handle from CSide.ref(this) in _lock. this_scptr is not read by any
            // of these callbacks.
            return (CSide.getref(this_cptr) as JitterBuffer).isNull()
        }

        /**
         * Z is the JNI descriptor for boolean, matching the return type of isNull.
         */
        var _vtable_isNull = CSide.prepare(JitterBuffer::class.java, "_vtable_isNull_impl", "(JJ)Z")

        @JvmStatic
        fun _vtable_destroy_impl(this_cptr: Long, this_scptr: Long) {
            (CSide.getref(this_cptr) as JitterBuffer).destroy()
        }

        var _vtable_destroy = CSide.prepare(JitterBuffer::class.java, "_vtable_destroy_impl", "(JJ)V")

        @JvmStatic
        fun _vtable_writePacket_impl(this_cptr: Long, this_scptr: Long, sequence: Int, packet: Long): Int {
            // The native side gets the Result ordinal, so the enum's declaration order is part of
            // the interface. The first constant is sent as 0, the second as 1. Reordering or
            // inserting constants changes what native code receives.
            return (CSide.getref(this_cptr) as JitterBuffer).writePacket(sequence, BinaryUtils.data(packet, false)).ordinal
        }

        var _vtable_writePacket = CSide.prepare(JitterBuffer::class.java, "_vtable_writePacket_impl", "(JJIJ)I")

        @JvmStatic
        fun _vtable_readFrame_impl(this_cptr: Long, this_scptr: Long): Long {
            // The frame is locked and retained before its pointer crosses to native code, so the
            // native side receives a counted handle rather than a bare Kotlin object.
            return (CSide.getref(this_cptr) as JitterBuffer).readFrame()._lock()._retain()
        }

        var _vtable_readFrame = CSide.prepare(JitterBuffer::class.java, "_vtable_readFrame_impl", "(JJ)J")

        @JvmStatic
        fun _vtable_reset_impl(this_cptr: Long, this_scptr: Long) {
            (CSide.getref(this_cptr) as JitterBuffer).reset()
        }

        var _vtable_reset = CSide.prepare(JitterBuffer::class.java, "_vtable_reset_impl", "(JJ)V")

        @JvmStatic
        fun _vtable_getSize_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getSize()
        }

        var _vtable_getSize = CSide.prepare(JitterBuffer::class.java, "_vtable_getSize_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getTargetSize_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getTargetSize()
        }

        var _vtable_getTargetSize = CSide.prepare(JitterBuffer::class.java, "_vtable_getTargetSize_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getStats_impl(this_cptr: Long, this_scptr: Long): Long {
            // The Kotlin String is turned into a native string handle, which is why the descriptor
            // returns J rather than a Java string.
            return StringUtils.init((CSide.getref(this_cptr) as JitterBuffer).getStats())
        }

        /**
         * This returns a long handle, not a String. It must stay in step with the StringUtils.init
         * result above.
         */
        var _vtable_getStats = CSide.prepare(JitterBuffer::class.java, "_vtable_getStats_impl", "(JJ)J")

        @JvmStatic
        fun _vtable_getFramesReceived_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getFramesReceived()
        }

        var _vtable_getFramesReceived = CSide.prepare(JitterBuffer::class.java, "_vtable_getFramesReceived_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getMaxFill_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getMaxFill()
        }

        var _vtable_getMaxFill = CSide.prepare(JitterBuffer::class.java, "_vtable_getMaxFill_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getPacketWriteAttempts_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getPacketWriteAttempts()
        }

        var _vtable_getPacketWriteAttempts = CSide.prepare(JitterBuffer::class.java, "_vtable_getPacketWriteAttempts_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getWriteOkayCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getWriteOkayCount()
        }

        var _vtable_getWriteOkayCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getWriteOkayCount_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getReadOkayCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getReadOkayCount()
        }

        var _vtable_getReadOkayCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getReadOkayCount_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getBufferingCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getBufferingCount()
        }

        var _vtable_getBufferingCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getBufferingCount_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getMissingCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getMissingCount()
        }

        var _vtable_getMissingCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getMissingCount_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getDiscardCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getDiscardCount()
        }

        var _vtable_getDiscardCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getDiscardCount_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getBufferEmptyCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getBufferEmptyCount()
        }

        var _vtable_getBufferEmptyCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getBufferEmptyCount_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getFrameTooOldCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getFrameTooOldCount()
        }

        var _vtable_getFrameTooOldCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getFrameTooOldCount_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getDuplicateFrameCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getDuplicateFrameCount()
        }

        var _vtable_getDuplicateFrameCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getDuplicateFrameCount_impl", "(JJ)I")

        @JvmStatic
        fun _vtable_getErrorCount_impl(this_cptr: Long, this_scptr: Long): Int {
            return (CSide.getref(this_cptr) as JitterBuffer).getErrorCount()
        }

        var _vtable_getErrorCount = CSide.prepare(JitterBuffer::class.java, "_vtable_getErrorCount_impl", "(JJ)I")
    }
}
