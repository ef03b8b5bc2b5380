/*
 * Plays a call's incoming audio. Packets go into a jitter buffer through offerPacket, and a timer
 * task pulls one frame every 20 ms, decodes it into a 16 kHz mono buffer and writes it to an
 * AudioTrack. Each played frame also goes to the echo canceller and, when archiving is on, is
 * re-encoded and archived. initTrack must run before packets are kept or frames played, and stop
 * then release end the session. One companion lock covers frame writes, packet writes, stats and
 * teardown, so none of them overlap.
 */
package com.prireto.sc3.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.call.engine.EchoCanceller
import com.soltavia.csg4.services.call.stats.FedVStatsSession
import com.ralsalix.jitterbuffer.JitterBuffer
import com.ralsalix.jitterbuffer.Result
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.logging.records.calling.JitterBufferStatsRecord
import com.prireto.sc3.utils.ArchiverUtils

import java.util.Timer
import java.util.TimerTask

internal class AudioPlayer(val statsSession: FedVStatsSession) {
    val timer = Timer()
    /**
     * Read by writeFrame under the lock; while false, each timer tick does nothing.
     */
    var playing = false
    private var audioTrack: AudioTrack? = null
    /**
     * 320 samples at 16000 Hz is 20 ms of audio, which matches the 20 ms timer period. The same
     * array is reused for every frame.
     */
    private var frame = ShortArray(320)
    private var initAttempts = 0
    private var echoCanceller: EchoCanceller? = null
    private val opus = Opus()

    private val jitterBuffer = JitterBuffer.create(36, 18, 15, 20, 3)

    inner class AudioPlayerInitializationException : RuntimeException()

    /**
     * Plays the next frame of the jitter buffer each time it runs.
     */
    class PlaybackTask(private val audioPlayer: AudioPlayer) : TimerTask() {
        private var ticks = 0

        override fun run() {
            writeFrame(audioPlayer)
            // Once a second the call's stats get the share of frames lost so far.
            if (++ticks % 50 == 0) audioPlayer.addStatsEntry()
        }
    }

    /**
     * Reports lost frames as a whole percent of frames read. For example, 5 missing and 95 read
     * fine give 100 * 5 / 100 = 5. With nothing read yet it reports 0 instead of dividing by zero.
     * Nothing is reported before initTrack or after release.
     */
    fun addStatsEntry() {
        synchronized(lock) {
            if (audioTrack != null) {
                val missing = jitterBuffer.getMissingCount()
                val played = jitterBuffer.getReadOkayCount() + missing
                statsSession.addEntry(if (played == 0) 0 else 100 * missing / played)
            }
        }
    }

    /**
     * Clears playing and cancels the timer under the lock, so no frame write runs while the track
     * stops. An IllegalStateException from stopping the track is dropped so teardown goes on.
     */
    fun stop() {
        synchronized(lock) {
            playing = false
            cancelTimer()

            audioTrack?.run {
                try {
                    stop()
                } catch (e: IllegalStateException) {
                }
            }
        }
    }

    fun cancelTimer() {
        synchronized(timer) {
            playing = false
            timer.cancel()
            timer.purge()
        }
    }

    /**
     * Creates a streaming voice-call track at 16 kHz, mono, 16-bit, with three times the minimum
     * buffer. If the track comes up uninitialized, it is released and creation recurses. Attempts
     * 0 through 9 retry, so the eleventh failure resets the count and throws.
     */
    fun initTrack(echoCanceller: EchoCanceller) {
        this.echoCanceller = echoCanceller

        audioTrack = AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
        )
        if(audioTrack!!.state == AudioTrack.STATE_UNINITIALIZED) {
            if(initAttempts++ < 10) {
                audioTrack!!.release()
                audioTrack = null
                initTrack(echoCanceller)
            } else {
                initAttempts = 0
                throw AudioPlayerInitializationException()
            }
        }
    }

    /**
     * The body runs only while a track exists, so a second call does nothing. The jitter buffer's
     * stats are logged before the buffer is destroyed.
     */
    fun release() {
        synchronized(lock) {
            if (audioTrack != null) {
                audioTrack!!.release()
                audioTrack = null
                Logger.log(JitterBufferStatsRecord(jitterBuffer.getStats()))

                jitterBuffer.destroy()
                opus.releaseDecoder()
                opus.releaseEncoder()
            }
        }
    }


    /**
     * Packets that arrive before initTrack or after release are dropped.
     */
    fun offerPacket(bytes:ByteArray, sequence:Int) {
        synchronized(lock) {
            if (audioTrack != null) {
                jitterBuffer.writePacket(sequence,bytes)
            }
        }

    }

    companion object {
        private val bufferSize = AudioTrack.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        ) * 3

        /**
         * Held in the companion, so it is one lock for every AudioPlayer.
         */
        private val lock = Object()

        /**
         * Reads and writes a frame under the shared lock, so a frame in flight cannot meet stop and
         * release, nor a read the jitter buffer's write or destroy.
         */
        private fun writeFrame(audioPlayer: AudioPlayer) = synchronized(lock) {
            if (audioPlayer.playing) {
                val readResult = audioPlayer.jitterBuffer.readFrame()
                // The frame is cleared first, so a read result other than READ_OK or MISSING_FRAME
                // plays 20 ms of silence.
                audioPlayer.frame.fill(0)

                // A packet was read, or none came and the decoder fills in the gap
                when (readResult.result) {
                    Result.READ_OK -> {
                        val compressed = readResult.data
                        audioPlayer.opus.decode(compressed, compressed.size, audioPlayer.frame, audioPlayer.frame.size, 0)
                    }
                    Result.MISSING_FRAME -> audioPlayer.opus.decode(null, 0, audioPlayer.frame, audioPlayer.frame.size, 0)
                    else -> {}
                }

                // A negative result is an error code. Only a successful write feeds the echo
                // canceller, starts playback and archives the frame.
                val bytesWritten = audioPlayer.audioTrack!!.write(audioPlayer.frame, 0, audioPlayer.frame.size)
                if (bytesWritten >= 0) {
                    audioPlayer.echoCanceller!!.onPlaybackFrameAvailable(audioPlayer.frame)
                    audioPlayer.audioTrack!!.play()
                    if(ArchiverUtils.isArchiveEnabled()){
                            val encoded = ByteArray(30)
                            audioPlayer.opus.encode(audioPlayer.frame, audioPlayer.frame.size, encoded, encoded.size)
                        CsgProvider.instance.archiver().archive(ArchiverMessageType.CALL_INCOMING,encoded)
                    }
                }
            }
        }
    }

}
