/*
 * Records microphone voice notes and stops them when the audio is needed elsewhere: on loss of
 * audio focus, on a recorder error, or when a GSM call is ringing or active. startRecording sets
 * up the file, focus listener and recorder and then marks the state as recording. stopRecording
 * undoes this and returns at once when nothing is recording, so the stop triggers can overlap
 * harmlessly. stopCallback tells the owner about any stop it did not request itself.
 */
package com.soltavia.csg4.modules.messaging.audio_messaging

import com.prireto.sc3.logging.Logger

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.rtstack.GSMCallService
import com.prireto.sc3.rtstack.GSMCallState
import com.prireto.sc3.utils.ArchiverUtils
import java.io.File
import org.koin.core.Koin
import org.koin.core.KoinComponent

class CsgAudioRecorder : KoinComponent {

    override fun getKoin(): Koin = ArchiverUtils.getGlobalKoin()

    private val scope = ArchiverUtils.getGlobalKoin()._scopeRegistry.rootScope

    val gsmCallService by lazy { scope.get<GSMCallService>() }

    private val stateListener = ::onGsmStateChanged

    private val context by lazy { scope.get<Context>() }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null

    private var mediaRecorder: MediaRecorder? = null
    var recording = false
        private set
    private var startTime: Long? = null
    private var stopTime: Long? = null

    private var filePath = ""

    var stopCallback: (() -> Unit)? = null

    init {
        // The GSM call-state listener is added once, when the object is built, so calls are
        // watched even between recordings.
        gsmCallService.stateNotifier.listeners.add(Consumer(stateListener))
    }

    fun getRecordingFile(): File? {
        val file = File(filePath)
        // A missing file and a zero-length file both give null, so callers get a file only when
        // audio was written.
        return if (file.exists() && file.length() > 0) file else null
    }

    fun getDuration(): Long {
        // While recording, the duration runs up to now; after a stop it runs up to stopTime. For
        // example, a start at 1000 and a stop at 4500 give 3500 ms. Both times are read with !!,
        // so this needs startRecording to have run first.
        val stopTime = if (recording) System.currentTimeMillis() else stopTime!!
        return stopTime - startTime!!
    }

    /**
     * Records the microphone (AAC in MPEG-4) into a new voice note file, <time>_vn.m4a in the
     * cache, holding the audio focus until stopped.
     */
    fun startRecording() {
        filePath = File(context.cacheDir, "${System.currentTimeMillis()}_vn.m4a").absolutePath
        focusListener = FocusChangeListener(this)
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(filePath)
            setOnErrorListener(ErrorListener(this@CsgAudioRecorder))
            prepare()
            start()
        }
        // startTime and the flag are set only after start() returns. If prepare() or start()
        // throws, recording stays false and stopRecording does nothing.
        startTime = System.currentTimeMillis()
        recording = true
    }

    fun stopRecording() {
        if (!recording) return

        try {
            // A failing stop() is only logged. The recorder is still released, the state marked
            // stopped and focus released.
            mediaRecorder!!.stop()
        } catch (exception: Exception) {
            Logger.log(javaClass.simpleName, "Cannot stop recorder")
        }
        mediaRecorder!!.release()
        mediaRecorder = null
        stopTime = System.currentTimeMillis()
        recording = false

        audioManager.abandonAudioFocus(focusListener)
        focusListener = null
    }

    private fun onGsmStateChanged(state: GSMCallState) {
        // Only RINGING and IN_CALL count as an active call. Other states leave the recording
        // running.
        val gsmCallActiveNow = state == GSMCallState.RINGING || state == GSMCallState.IN_CALL

        if (recording && gsmCallActiveNow) {
            stopRecording()
            stopCallback?.invoke()
        }
    }

    private class ErrorListener(private val recorder: CsgAudioRecorder) : MediaRecorder.OnErrorListener {

        override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
            Logger.log(recorder.javaClass.simpleName, "Unable to record audio. Unknown error occurred.")
            // The callback runs before stopRecording here, so it still sees recording as true. The
            // focus listener does the reverse.
            recorder.stopCallback?.invoke()
            recorder.stopRecording()
        }
    }

    private class FocusChangeListener(private val recorder: CsgAudioRecorder) : AudioManager.OnAudioFocusChangeListener {

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    recorder.stopRecording()
                    recorder.stopCallback?.invoke()
                }
            }
        }
    }
}
