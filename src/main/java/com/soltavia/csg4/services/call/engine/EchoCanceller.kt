package com.soltavia.csg4.services.call.engine

import com.ralsalix.vechoc.AcousticEchoCanceller
import com.ralsalix.vechoc.Aggressiveness
import com.ralsalix.vechoc.VEchoC
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking

class EchoCanceller : CoroutineScope {
    companion object {
        private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    }
    private val scope = CoroutineScope(dispatcher)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
    init {
        runBlocking {
            // A non-empty setup result is treated as a failure, so construction throws instead of
            // leaving an unusable object.
            if (!VEchoC.setup().isNullOrEmpty()) {
                throw Exception("Cannot setup VEchoC")
            }
        }
    }

    var frameSize = 0
    var canceller: AcousticEchoCanceller? = null
    fun init(frameSize: Int, sampleRate: Int, numChannels: Int, filterLength: Int,
             aggressiveness: Aggressiveness, highPass: Boolean) {
        // Assigning on the dispatcher thread keeps the canceller swap from racing frame calls.
        runBlocking(coroutineContext) {
            this@EchoCanceller.frameSize = frameSize
            canceller = VEchoC.getInstance().createAcousticEchoCanceller(
                    sampleRate, frameSize, numChannels, filterLength, aggressiveness, highPass)
        }
    }

    fun destroy() {
        runBlocking(coroutineContext) {
            canceller?.destroy()
            canceller = null
        }
    }

    fun onPlaybackFrameAvailable(frame: ShortArray) {
        runBlocking(coroutineContext) {
            assert(frame.size == frameSize)
            // Throws if init was never called or destroy already ran.
            val activeCanceller = canceller ?: throw Exception()
            activeCanceller.playbackFrame(frame.asList())
        }
    }

    fun onRecordedFrameAvailable(frame: ShortArray): ShortArray = runBlocking(coroutineContext) {
        assert(frame.size == frameSize)
        val activeCanceller = canceller ?: throw Exception()
        val processed = activeCanceller.recordedFrame(frame.asList())
        // An empty result falls back to the unprocessed input, so callers always get samples back.
        if (processed.isEmpty()) frame else processed.toShortArray()
    }
}
