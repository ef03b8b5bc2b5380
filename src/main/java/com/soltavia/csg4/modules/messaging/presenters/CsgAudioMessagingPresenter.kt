/*
 * Runs voice-note recording and audio-message playback for one conversation. All UI state goes out
 * through the shared parameters object, and the host is asked to swap bottom containers through
 * bottomContainerVisibilityRequestListener. Touch events drive recording: a press starts it, a
 * release ends it, and a slide either cancels or locks it. stopRecording then discards, previews
 * or sends the file. Playback keeps one current playableAudio and an isPlaying flag: startPlayback
 * loads it, resumePlayback runs a progress loop, and pausePlayback stops that loop and releases
 * the wake lock. A proximity listener registered in init and removed in onDestroy moves playing
 * audio between the music and voice-call streams.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.prireto.sc3.logging.Logger

import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.call.CsgProximitySensor
import com.soltavia.csg4.modules.messaging.CsgMessagingRecordTouchEvent
import com.soltavia.csg4.modules.messaging.CsgMessagingRecordTouchEventLocation
import com.soltavia.csg4.modules.messaging.CsgMessagingRecordTouchEventType
import com.soltavia.csg4.modules.messaging.audio_messaging.CsgAudioPlayer
import com.soltavia.csg4.modules.messaging.audio_messaging.CsgAudioRecorder
import com.soltavia.csg4.modules.messaging.parameters.CsgAudioMessagingParameters
import com.soltavia.csg4.services.attachment.CsgAudioOperations
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.bluetooth.BluetoothState
import com.prireto.sc3.commons.ProximityType
import com.prireto.sc3.utils.WakeLockController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/**
 * conversationId is used only as the target of sent voice notes; context supplies the vibrator and
 * every user-facing string.
 */
class CsgAudioMessagingPresenter(conversationId: Long, private val context: Context) : KoinComponent, CoroutineScope {

    private val dispatchers: CsgDispatchers by inject()
    val parameters = CsgAudioMessagingParameters()

    private val callService: CsgCallService by inject()
    private val audioPlayer: CsgAudioPlayer by inject()
    private val messagingService: CsgMessagingService by inject()
    /**
     * The record timer and the playback progress loops launched here run on the io dispatcher
     * under one Job owned by this presenter.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + Job()
    private val audioRecorder: CsgAudioRecorder by inject()
    private val permissionService: CsgPermissionsService by inject()

    private val sendRequestFactory: CsgSendRequestFactory by inject()
    val proximitySensor: CsgProximitySensor by inject()
    val wakeLockController: WakeLockController by inject()
    private val bluetoothService: BluetoothService by inject()
    private val playableAudioFileLoader: CsgPlayableAudioFileLoader by inject()
    private val privateStorage: CsgPrivateStorage by inject()
    private val audioOperations: CsgAudioOperations by inject()

    /**
     * Gives a 75 ms pulse when recording starts, locks and stops.
     */
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private val conversationId: Long = conversationId

    /**
     * Given to audioPlayer.playFile in startPlayback. resetPlayable posts (false, 0) and clears
     * playableAudio, so the next setPlayableAudio call for the same audio reloads it instead of
     * toggling.
     */
    private val finishCallback: () -> Unit = {
        resetPlayable(this)
    }

    /**
     * The host must assign this first. startRecording, hideRecording, previewVoiceNote and
     * clearPreview all call it, and the default throws.
     */
    var bottomContainerVisibilityRequestListener: (BottomContainer) -> Unit = {
        throw IllegalStateException("bottomContainerVisibilityRequestListener must be set")
    }

    private var recordTimerJob: Job? = null
    /**
     * Set by a slide into the lock area. While it is true, release and cancel-slide events are
     * ignored and stopRecording forces a preview; stopRecording then resets it.
     */
    private var isRecordingLocked = false

    private var seekJob: Job? = null

    /**
     * The audio currently loaded in audioPlayer; null when none is loaded or its file failed to
     * load.
     */
    private var playableAudio: CsgPlayableAudio? = null
    private var previewAudio: CsgPreviewAudioDTO? = null
    private var isPlaying = false
    /**
     * Last reading from the proximity listener. onActivityPaused leaves playback running while it
     * is NEAR.
     */
    private var proximityType = ProximityType.FAR

    /**
     * The new proximity is always stored, but playback is only rerouted while something is playing
     * and no Bluetooth device is paired.
     */
    private val proximitySensorListener: (proximityType: ProximityType) -> Unit = { newProximityType ->
        proximityType = newProximityType
        if (playableAudio != null && isPlaying && bluetoothService.state != BluetoothState.PAIRED) {
            // Stop the playback and reload it on the stream matching the proximity.
            stopAudioPlayback()

            // Must come after stopAudioPlayback, because its pausePlayback releases the wake lock.
            if (newProximityType === ProximityType.NEAR) wakeLockController.acquire()
            else wakeLockController.release()

            val audioToPlay = playableAudio!!
            val isNear = newProximityType == ProximityType.NEAR
            val stream = if (isNear) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
            startPlayback(audioToPlay, stream)

            // Only NEAR resumes, at the player's position read after the reload. On FAR the
            // reloaded audio stays paused with isPlaying false, and its saved position is in its
            // playback state.
            if (isNear) resumePlayback(audioPlayer.position)
        }
    }

    init {
        proximitySensor.addProximityListener(proximitySensorListener)
    }

    fun onDestroy() {
        proximitySensor.removeProximityListener(proximitySensorListener)
    }

    /**
     * Posts the current position into the audio's playback state before pausing, so a later
     * resumePlayback without a seek continues from there.
     */
    private fun stopAudioPlayback() {
        pausePlayback(audioPlayer.position)
        audioPlayer.pause(true)
    }

    /**
     * Stops an ongoing recording and the playback.
     */
    suspend fun onActivityPaused() {

        // Cancels without the slide transition, so the file is deleted and the chat container is
        // shown.
        if (audioRecorder.recording) {
            // User tried to record but for some reason the activity lost focus
            stopRecording(true, false)
        }

        // Playback held at the ear (NEAR) keeps running while the activity is paused.
        if (playableAudio != null && isPlaying && proximityType == ProximityType.FAR) {
            stopAudioPlayback()
        }
    }

    suspend fun onVoiceNotePreviewSendClick() {

        if (!hasPreview()) return

        // Stops playback first only when the preview itself is the audio playing.
        if (playableAudio == previewAudio && isPlaying) {
            stopAudioPlayback()
        }

        sendAudioFile(previewAudio!!.file)
        // Returns the bottom area to chat and allows a new preview to be created.
        clearPreview()
    }

    suspend fun startRecording() {
        // We explicitly set this because it could have changed when another flow used it.
        parameters.actionText.postValue(R.string.voice_note_action_slide)
        parameters.recordingLocked.postValue(false)
        parameters.slideHintVisible.postValue(true)

        // On refusal the recording UI goes back to chat. An error is posted only when
        // canStartRecording supplies one, which it does not do right after permission is granted.
        val (isAbleToStart, errorMsg) = canStartRecording()
        if (!isAbleToStart) {
            errorMsg?.let { parameters.errorMessage.postValue(it) }
            hideRecording(false)
            return
        }

        // Pause playback if there is any.
        if (playableAudio != null && isPlaying) {
            stopAudioPlayback()
        }

        // When the recorder invokes this, only the UI is hidden; the file is neither sent nor
        // deleted here.
        audioRecorder.stopCallback = {
            hideRecording(false)
        }

        audioRecorder.startRecording()
        vibrator.vibrate(75)
        bottomContainerVisibilityRequestListener(BottomContainer.VOICE_NOTE_RECORD)
        parameters.audioActive.postValue(true)
        // Posts the starting value at once, so the timer shows before the first one-second tick.
        parameters.recordingTime.postValue(formatElapsedTime())

        // Ends by itself once the recorder stops recording; stopRecording also cancels it.
        recordTimerJob = launch {
            while (audioRecorder.recording) {
                delay(1000)
                parameters.recordingTime.postValue(formatElapsedTime())
            }
        }
    }

    /**
     * Only four combinations act, and every other event is ignored, including any release or slide
     * once recording is locked. Release in the record area ends normally, a slide to the cancel
     * area discards with the transition, and a slide to the lock area keeps recording hands-free.
     */
    suspend fun onRecordTouchEvent(motionEvent: CsgMessagingRecordTouchEvent) {
        if (motionEvent.type == CsgMessagingRecordTouchEventType.PRESS &&
                motionEvent.location == CsgMessagingRecordTouchEventLocation.RECORD_AREA &&
                !audioRecorder.recording) {

            startRecording()
        } else if (motionEvent.type == CsgMessagingRecordTouchEventType.RELEASE &&
                motionEvent.location == CsgMessagingRecordTouchEventLocation.RECORD_AREA &&
                audioRecorder.recording &&
                !isRecordingLocked) {

            stopRecording(false, false)

        } else if (motionEvent.type == CsgMessagingRecordTouchEventType.MOVE &&
                motionEvent.location == CsgMessagingRecordTouchEventLocation.CANCEL_AREA &&
                audioRecorder.recording && !isRecordingLocked) {

            stopRecording(true, true)

        } else if (motionEvent.type == CsgMessagingRecordTouchEventType.MOVE &&
                motionEvent.location == CsgMessagingRecordTouchEventLocation.LOCK_AREA &&
                audioRecorder.recording && !isRecordingLocked) {

            isRecordingLocked = true
            vibrator.vibrate(75)
            parameters.actionText.postValue(R.string.cancel)
            parameters.recordingLocked.postValue(true)
            parameters.slideHintVisible.postValue(false)
        }
    }

    /**
     * Returns (can start, error text or null). An active call blocks recording outright, and an
     * already granted microphone permission allows it.
     */
    suspend fun canStartRecording(): Pair<Boolean, String?> {
        if (callService.hasActiveCall()) {
            return Pair(false, context.getString(R.string.cannot_record_voice_note_while_call))
        }

        if (permissionService.hasPermission(RECORD_AUDIO)) {
            return Pair(true, null)
        }

        // Resets the recording state, then asks for permission. The result is false even when
        // permission is granted, so the user must press again: granted gives (false, null), denied
        // gives (false, the formatted denial text).
        stopRecording(true, false)
        val permissionGranted = permissionService.requireAsync(RECORD_AUDIO)
        val errorMessage = String.format(
                context.getString(R.string.permission_denied_message),
                context.getString(R.string.permission_denied_microphone)
        )
        return Pair(false, if (permissionGranted) null else errorMessage)
    }

    /**
     * wasCanceled forces a discard. transitioned only decides whether hiding posts
     * recordingCancelled or switches to the chat container.
     */
    suspend fun stopRecording(wasCanceled: Boolean, transitioned: Boolean) {
        parameters.audioActive.postValue(false)
        parameters.slideHintVisible.postValue(false)
        vibrator.vibrate(75)
        recordTimerJob?.cancel()

        audioRecorder.stopRecording()

        // Example: a 1200 ms recording is discarded; a 1500 ms one is kept.
        val tooShort = wasCanceled || (audioRecorder.getDuration() < 1500)
        // Read before isRecordingLocked is reset below. A locked recording always goes to preview;
        // otherwise the stored preference decides.
        val preview = isRecordingLocked || privateStorage.getBoolean(PrivateKey.VOICE_NOTE_PREVIEW)
        val recording = audioRecorder.getRecordingFile()
        isRecordingLocked = false
        hideRecording(transitioned)

        if (tooShort) {
            // Discard recordings that were canceled or are too short.
            recording?.delete()
            return
        }

        if (preview) {
            previewVoiceNote(recording!!)
        } else {
            sendAudioFile(recording!!)
        }
    }

    /**
     * Only one preview may exist. Its DTO shares parameters.previewPlaybackState, which is reset
     * here to not playing at 0, and the duration is read from the file itself.
     */
    private fun previewVoiceNote(audio: File) {
        if (hasPreview()) {
            throw Exception("There already is a voice note being previewed")
        }

        previewAudio = CsgPreviewAudioDTO(
                audio,
                parameters.previewPlaybackState
        )
        parameters.previewPlaybackState.postValue(Pair(false, 0))
        bottomContainerVisibilityRequestListener(BottomContainer.VOICE_NOTE_PREVIEW)

        val uri = Uri.fromFile(audio)
        val duration = audioOperations.getDuration(uri)
        parameters.previewDuration.postValue(duration)
    }

    private suspend fun sendAudioFile(audio: File) {
        // Wraps the file path as a URI and sends it to this conversation as an attachment of
        // AUDIO_MIME_TYPE.
        val audioRequest = sendRequestFactory.createAttachmentRequest(
                AUDIO_MIME_TYPE,
                Uri.parse(audio.absolutePath),
                conversationId,
                1F
        )
        messagingService.send(audioRequest)
    }

    /**
     * Example: 75,500 ms gives 1 minute and 75 − 60 = 15 seconds, so "01:15".
     */
    private fun formatElapsedTime(): String {
        val duration = audioRecorder.getDuration()
        val minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
        return String.format("%02d:%02d",
                minutes,
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(minutes)
        )
    }

    /**
     * cancelled is the transitioned flag from stopRecording. Only the non-cancelled path hides the
     * slide hint and returns to chat.
     */
    private fun hideRecording(cancelled: Boolean) {
        if (cancelled) parameters.recordingCancelled.postValue(true)
        else {
            parameters.slideHintVisible.postValue(false)
            bottomContainerVisibilityRequestListener(BottomContainer.CHAT)
        }
    }

    //region Voice Note Preview

    fun clearPreview() {
        // Drops the reference only; it does not delete the file or touch playback.
        previewAudio = null
        bottomContainerVisibilityRequestListener(BottomContainer.CHAT)
    }

    private fun hasPreview(): Boolean = previewAudio != null

    //endregion

    //region Audio Playback

    companion object {
        /**
         * Pausing with the default seek of 0 moves the finished audio's progress back to its
         * start.
         */
        private fun resetPlayable(presenter: CsgAudioMessagingPresenter) {
            presenter.pausePlayback()
            presenter.playableAudio = null
        }
    }

    /**
     * Tapping acts as a toggle. For a new audio, the current one is stopped, the new one is loaded
     * and resumed from its stored position. Tapping the audio already playing pauses it, and
     * tapping a paused one resumes it.
     */
    fun setPlayableAudio(audio: CsgPlayableAudio) {
        if (playableAudio != audio) {
            if (playableAudio != null && isPlaying) {
                stopAudioPlayback()
            }

            startPlayback(audio, AudioManager.STREAM_MUSIC)
        }

        // A playable audio is set, unless its file failed to load.
        if (isPlaying) stopAudioPlayback() else if (playableAudio != null) resumePlayback()
    }

    /**
     * Switching audio stops the current one even when it is paused, then loads the target.
     */
    fun seekTo(audio: CsgPlayableAudio, seek: Int) {
        if (playableAudio != audio) {
            if (playableAudio != null) {
                stopAudioPlayback()
            }

            startPlayback(audio, AudioManager.STREAM_MUSIC)
        }

        if (isPlaying) {
            pausePlayback(seek)
            audioPlayer.pause(false)
            resumePlayback(seek)
        } else {
            // When not playing, only the position is posted; a later resumePlayback without a seek
            // reads it back as the start point.
            playableAudio?.playbackState?.postValue(Pair(
                    isPlaying,
                    seek
            ))
        }
    }

    /**
     * playableAudio is set before loading, so a failed load resets it to null and reports the
     * error instead of keeping a stale audio.
     */
    private fun startPlayback(audio: CsgPlayableAudio, stream: Int) {
        try {
            playableAudio = audio
            val audioFile = playableAudioFileLoader.toFile(audio)
            audioPlayer.playFile(audioFile, stream, finishCallback)
        } catch (e: Exception) {
            playableAudio = null
            parameters.errorMessage.postValue(context.getString(R.string.error_finding_attachment))
            Logger.error(javaClass.simpleName, "Unable to load audio file.", e)
        }
    }

    /**
     * The default seek of 0 is used by resetPlayable after a file finishes.
     */
    private fun pausePlayback(seek: Int = 0) {
        isPlaying = false
        playableAudio?.playbackState?.postValue(Pair(
                isPlaying,
                seek
        ))

        parameters.audioActive.postValue(false)

        wakeLockController.release()
        seekJob?.cancel()
    }

    private fun resumePlayback(seek: Int? = null) {
        isPlaying = true
        // An explicit seek wins, then the audio's stored position, then 0. For example,
        // resumePlayback() after a pause at 4200 starts at 4200.
        val seekPoint = seek ?: playableAudio?.playbackState?.value?.second ?: 0
        audioPlayer.startPlayback(seekPoint)
        parameters.audioActive.postValue(true)

        // Posts progress every 20 ms until playback pauses or the audio is cleared; pausePlayback
        // also cancels it.
        seekJob = launch {
            while (playableAudio != null && isPlaying) {
                playableAudio!!.playbackState.postValue(Pair(
                        isPlaying,
                        audioPlayer.position
                ))
                delay(20L)
            }
        }
    }
}

/**
 * The MIME type given to every voice note sent by sendAudioFile.
 */
const val AUDIO_MIME_TYPE = "audio/m4a"
