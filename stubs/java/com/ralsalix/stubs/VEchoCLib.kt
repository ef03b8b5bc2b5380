// Stand-in for the absent libvechoc-interop: an NLMS acoustic echo canceller over the played frames.
package com.ralsalix.stubs

object VEchoCLib {
    private const val TAPS = 256

    /** Subtracts from each recorded sample the echo of the played samples that an adaptive filter predicts. */
    class Canceller(private val channels: Int, delayFrames: Int, aggressiveness: Int, private val highPass: Boolean) {
        private val step = floatArrayOf(0.1f, 0.05f, 0.2f, 0.4f)[aggressiveness]
        private val weights = FloatArray(TAPS)
        private val history = FloatArray(TAPS)     // newest played sample first
        private val pending = ArrayDeque<List<Short>>()
        private val delay = delayFrames
        private var lastIn = 0f
        private var lastOut = 0f

        @Synchronized fun played(frame: List<Short>): Boolean { pending.addLast(frame); return true }

        @Synchronized fun recorded(frame: List<Short>): List<Short> {
            val far = if (pending.size > delay) pending.removeFirst() else null
            return frame.mapIndexed { i, sample ->
                var near = sample.toFloat()
                if (highPass) { val out = near - lastIn + 0.995f * lastOut; lastIn = near; lastOut = out; near = out }
                if (i % channels == 0) {
                    System.arraycopy(history, 0, history, 1, TAPS - 1)
                    history[0] = far?.getOrNull(i)?.toFloat() ?: 0f
                }
                var echo = 0f
                var energy = 1f
                for (k in 0 until TAPS) { echo += weights[k] * history[k]; energy += history[k] * history[k] }
                val error = near - echo
                val gain = step * error / energy
                for (k in 0 until TAPS) weights[k] += gain * history[k]
                error.coerceIn(-32768f, 32767f).toInt().toShort()
            }
        }
    }

    private val instance = NativeHeap.put(Any())

    @JvmStatic fun vechoc_vechoc_setup(): Long = NativeHeap.string("")
    @JvmStatic fun vechoc_vechoc_version(): Long = NativeHeap.string("vechoc-stub 1.0")
    @JvmStatic fun vechoc_vechoc_get_instance(): Long = NativeHeap.retain(instance)
    @JvmStatic fun vechoc_vechoc_destroy(self: Long) {}
    @JvmStatic fun vechoc_vechoc_create_acoustic_echo_canceller(self: Long, sampleRate: Int, sampleCount: Int, channels: Int,
            streamDelayCount: Int, aggressiveness: Int, highPassFilter: Boolean): Long =
        NativeHeap.put(Canceller(maxOf(1, channels), streamDelayCount, aggressiveness, highPassFilter))
    @JvmStatic fun vechoc_acousticechocanceller_playback_frame(self: Long, frame: Long): Boolean =
        (NativeHeap.get(self) as Canceller).played(ArrayList(NativeHeap.list(frame))).also { NativeHeap.release(frame) }
    @JvmStatic fun vechoc_acousticechocanceller_recorded_frame(self: Long, frame: Long): Long {
        val out = (NativeHeap.get(self) as Canceller).recorded(NativeHeap.list(frame))
        NativeHeap.release(frame)
        return NativeHeap.put(ArrayList(out))
    }
    @JvmStatic fun vechoc_acousticechocanceller_destroy(self: Long) {}
}
