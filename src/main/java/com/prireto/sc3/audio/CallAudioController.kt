/*
 * Ties a call's audio to its session. Packets from the secure RT session go to the AudioPlayer,
 * and event-bus events drive the rest. When the call state changes to IN_CALL, startAudio opens
 * the recorder, creates one echo canceller shared by player and recorder, and starts the 20 ms
 * playback timer. A disconnect event only stores its cause. stopAudio later hands that cause to
 * the audio helper and tears down the recorder, player and echo canceller once. Output type, mute,
 * digits and output listeners pass straight through to the helper or the recording manager.
 */
package com.prireto.sc3.audio

import com.soltavia.csg4.services.call.CsgCallAudioHelper
import com.soltavia.csg4.services.call.CsgCallDirection
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.call.CsgSoundOutputType
import com.soltavia.csg4.services.call.engine.EchoCanceller
import com.soltavia.csg4.services.call.stats.FedVStatsSession
import com.ralsalix.vechoc.Aggressiveness
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.eventbus.events.rtstack.OnCallDisconnectedEvent
import com.prireto.sc3.eventbus.events.rtstack.OnCallSecuredEvent
import com.prireto.sc3.eventbus.events.rtstack.OnCallSessionStateChangeEvent
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.rtstack.SecureRTSessionController

import de.greenrobot.event.EventBus

internal class CallAudioController(direction: CsgCallDirection,
                                   private val recorderListener: AudioRecorderListener,
                                   statsSession: FedVStatsSession)     : SecureRTSessionController.RTSessionRxListener {

    private val audioPlayer = AudioPlayer(statsSession)
    private val recordingManager: AudioRecordingManager = AudioRecordingManager(recorderListener)
    private var echoCanceller: EchoCanceller? = null
    private var destroyed = false
    private var started = false

    private val audioHelper: CsgCallAudioHelper
    private var disconnectCause: CsgDisconnectCause? = null
    private val eventBus = EventBus.getDefault()
    /**
     * Last [CsgCallState] seen, so that audio is only started when the state changes to
     * [CsgCallState.IN_CALL].
     */
    private var callState = CsgCallState.UNKNOWN
    init {
        // The helper gets the recorder listener's onReady as its callback, the same call
        // startAudio makes on failure.
        audioHelper = CsgCallAudioHelper(direction, CsgSoundOutputType.INTERNAL_SPEAKER, recorderListener::onReady)
        audioHelper.initialize()
        // Registered here and unregistered in stopAudio; until then the onEvent methods receive
        // bus events.
        eventBus.register(this)
    }

    override fun onReceive(packet : ByteArray, sequence : Int) {
        audioPlayer.offerPacket(packet,sequence)
    }

    fun getOutputType() : CsgSoundOutputType{
        return audioHelper.currentOutputType
    }

    fun isRecording() : Boolean{
        return recordingManager.active
    }

    @Synchronized
    private fun startAudio() {
        try {
            // started makes this run once. It is set only after every step has succeeded, so a
            // failed start leaves it false.
            if (!started) {
                recordingManager.initRecorder(recordingManager.recorder,
                        recordingManager.createRequest(recordingManager.nextSampleRate()))
                recordingManager.active = true

                // Created before the track and the recorder, because both take it.
                echoCanceller = createEchoCanceller()

                audioPlayer.initTrack(echoCanceller!!)

                recordingManager.startRecording(echoCanceller!!)

                // Set before scheduling, because the first task runs with no delay and would
                // otherwise play nothing.
                audioPlayer.playing = true
                audioPlayer.timer.scheduleAtFixedRate(AudioPlayer.PlaybackTask(audioPlayer), 0, 20L)
                started = true
            }
        } catch (e: Exception) {
            // Any failure is logged, and onReady is still signalled to the recorder listener.
            Logger.error("CallAudioController", e.message, e)
            recorderListener.onReady()
        }

    }

    /**
     * Unregisters on every call, but destroyed lets the teardown run only once. The player is
     * stopped before release, so no timer tick writes to a released track.
     */
    @Synchronized fun stopAudio() {
        eventBus.unregister(this)
        if (!destroyed) {
            destroyed = true
            audioHelper.onCallEnded(disconnectCause)
            releaseRecorder()
            audioPlayer.stop()
            audioPlayer.release()
            if (echoCanceller != null) {
                echoCanceller!!.destroy()
            }
        }
    }

    fun releaseRecorder() {
        // Does nothing unless recording is active. It stops the collector, stops a running
        // recording and tells the manager it stopped. It then stops and releases the AudioRecord
        // and clears both recorder references.
        if (recordingManager.active) {
            recordingManager.audioCollector.stop()
            // stop an ongoing recording, then release the recorder
            val recorder = recordingManager.recorder as AudioRecorderImpl
            if (recorder.recording) {
                recorder.audioRecord!!.stop()
                (recorder.stateListener as AudioRecordingManager).onStopped()
            }
            val current = recordingManager.recorder
            if (current != null) {
                val impl = current as AudioRecorderImpl
                val audioRecord = impl.audioRecord
                if (audioRecord != null) {
                    audioRecord.stop()
                    audioRecord.release()
                    impl.audioRecord = null
                }
                recordingManager.recorder = null
            }
        }
    }

    @Synchronized fun onEvent(event: OnCallSecuredEvent) {
        audioHelper.setSecured(event.secured)
    }

    /**
     * Delivered on a background thread. It only keeps the cause for stopAudio, which may run
     * later.
     */
    fun onEventBackgroundThread(event: OnCallDisconnectedEvent) {
        disconnectCause = event.cause
    }

    fun setMuted(mute : Boolean){
        recordingManager.setMuted(mute)
    }

    fun sendDigit(digit : Byte){
        audioHelper.sendDigit(digit)
    }

    fun removeOutputListener(listener: (output: CsgSoundOutputType) -> Unit){
        audioHelper.outputDispatcher.listeners.remove(Consumer(listener))
    }

    @Synchronized fun onEventBackgroundThread(event: OnCallSessionStateChangeEvent) {
        val state = event.state
        Logger.log(CallAudioController::class.java.simpleName, "OnCallSessionStateChangeEvent to $state")
        // Repeated events with the same state are ignored, so startAudio is reached only on a
        // change into IN_CALL.
        if (callState !== state) {
            callState = state
            audioHelper.onCallStateChanged(callState)
            if (callState === CsgCallState.IN_CALL) {
                startAudio()
            }
        }
    }

    /**
     * A frame size of 320 at 16000 Hz matches the player's 20 ms frames.
     */
    fun createEchoCanceller(): EchoCanceller{
        val aggressiveness = Aggressiveness.MODERATE
        val frameSize = 320

        val echoCanceller = EchoCanceller()

        echoCanceller.init(frameSize, 16000, 1, 0, aggressiveness, false)

        return echoCanceller
    }

    fun setOutputType(type: CsgSoundOutputType){
        audioHelper.setOutputType(type)
    }

    fun addOutputListener(listener:(type : CsgSoundOutputType) -> Unit){
        audioHelper.outputDispatcher.listeners.add(Consumer(listener))
    }

}
