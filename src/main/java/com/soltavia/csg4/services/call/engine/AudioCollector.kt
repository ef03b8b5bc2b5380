/*
 * Reads recorded audio in fixed-length frames on a timer and passes each frame through a
 * processing pipeline before handing it to the listener. A PeriodicExecutor fires every
 * frameDurationMs and reads one frame from the AudioRecorder. The frame then runs through the
 * steps in list order, each step's output feeding the next. start and stop only toggle that
 * executor, and a negative read also stops it from inside the tick.
 */
package com.soltavia.csg4.services.call.engine

import com.soltavia.csg4.services.call.engine.process_steps.AudioFrameProcessStep
import com.soltavia.csg4.services.call.engine.process_steps.DownsampleStep
import com.soltavia.csg4.services.call.engine.process_steps.EchoCancelStep
import com.soltavia.csg4.services.call.engine.process_steps.GainIncreaseStep
import com.soltavia.csg4.services.call.engine.process_steps.MuteAudioStep
import com.prireto.sc3.audio.AudioPropertyRequest
import com.prireto.sc3.audio.AudioRecorder
import com.prireto.sc3.audio.AudioRecorderListener
import kotlin.math.ceil

internal class AudioCollector(
    private val audioRecorder: AudioRecorder,
    private val listener: AudioRecorderListener,
    private val audioPropertyRequest: AudioPropertyRequest,
    private val echoCanceller: EchoCanceller
) {
    private val frameDurationMs = audioPropertyRequest.frameDurationMs
    private val frameDurationSecs: Double = frameDurationMs / 1000.0
    /**
     * Samples per frame, rounded up: a 16000 Hz rate with 20 ms frames gives 16000 × 0.02 = 320.
     */
    private val frameSize = ceil(audioPropertyRequest.sampleRate * frameDurationSecs).toInt()
    private val audioRecorderExecutor = PeriodicExecutor(frameDurationMs) {
        val frameData = ShortArray(frameSize)
        val length = audioRecorder.read(frameData)
        // A negative read ends capture: the listener gets onReady instead of data, and the timer
        // stops.
        if (length < 0) {
            listener.onReady()
            stop()
        } else {
            var frame: ShortArray = frameData
            for (stepProcessor in steps) {
                frame = stepProcessor.process(frame)
            }
            listener.onAudioData(frame)
        }
    }

    /**
     * Mute comes first and gain last, and echo cancelling works on the downsampled frame, so
     * delivered frames can be shorter than frameSize.
     */
    private val steps: MutableList<AudioFrameProcessStep> = mutableListOf(
        MuteAudioStep(),
        DownsampleStep(
            audioPropertyRequest.sampleRate,
            audioPropertyRequest.preferredSampleRate
        ),
        EchoCancelStep(echoCanceller),
        GainIncreaseStep()
    )

    fun start() = audioRecorderExecutor.start()

    fun stop(): Unit = audioRecorderExecutor.stop()
}
