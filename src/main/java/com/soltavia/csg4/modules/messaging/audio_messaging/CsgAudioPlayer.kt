package com.soltavia.csg4.modules.messaging.audio_messaging

import com.prireto.sc3.logging.Logger

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.prireto.sc3.utils.ArchiverUtils
import java.io.File
import org.koin.core.Koin
import org.koin.core.KoinComponent

class CsgAudioPlayer : KoinComponent {

    override fun getKoin(): Koin = ArchiverUtils.getGlobalKoin()

    private val scope = ArchiverUtils.getGlobalKoin()._scopeRegistry.rootScope

    private val context by lazy { scope.get<Context>() }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focusListener = AudioManager.OnAudioFocusChangeListener {
        onAudioFocusChange(it)
    }

    private var mediaPlayer: MediaPlayer? = null

    val position: Int
        get() = mediaPlayer?.currentPosition ?: 0

    fun playFile(file: File, streamType: Int, finishListener: () -> Unit) {
        // The previous player is stopped, reset and released before it is replaced, so only one
        // MediaPlayer holds native resources at a time. A file that fails to load leaves no player
        // (the new one is released too) and the failure goes to the caller.
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null

        mediaPlayer = MediaPlayer().apply {
            try {
                setAudioStreamType(streamType)
                setDataSource(context, Uri.fromFile(file))
                setOnCompletionListener {
                    // The caller's listener runs first, then audio focus is given back.
                    runAndReleaseFocus(finishListener)
                }
                // Preparation is synchronous and nothing starts here; playback begins only in
                // startPlayback.
                prepare()
            } catch (e: Exception) {
                release()
                throw e
            }
        }
    }

    // Always pauses; when the flag is set, audio focus is released as well.
    fun pause(releaseFocus: Boolean) {
        mediaPlayer?.pause()

        if (releaseFocus) {
            audioManager.abandonAudioFocus(focusListener)
        }
    }

    private fun runAndReleaseFocus(finishListener: () -> Unit) {
        finishListener.invoke()
        audioManager.abandonAudioFocus(focusListener)
    }

    fun startPlayback(position: Int) {
        try {
            // A failed focus request is only logged, and playback still seeks and starts.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        } catch (exception: Exception) {
            Logger.log(javaClass.simpleName, "Unable to request audio focus. " + exception.message)
        }
        mediaPlayer?.seekTo(position)
        mediaPlayer?.start()
    }

    private fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Focus is not abandoned on loss, only the player is paused.
                pause(false)
            }
        }
    }
}
