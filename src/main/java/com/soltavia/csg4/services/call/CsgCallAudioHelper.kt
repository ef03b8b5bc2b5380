package com.soltavia.csg4.services.call

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.rtstack.DialPadObserver
import com.prireto.sc3.rtstack.codec.DtmfEncoder
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The audio around a call: the audio mode and output (earpiece, loudspeaker, Bluetooth), the
 * ringback and ring tones, the secured beep and the keypad tones.
 */
class CsgCallAudioHelper(
    private val direction: CsgCallDirection,
    initialOutputType: CsgSoundOutputType,
    private val onReady: () -> Unit
) : KoinComponent {
    class OutputDispatcher {
        val listeners: MutableSet<Consumer<CsgSoundOutputType>> = CopyOnWriteArraySet()
    }

    private val context: Context by inject()
    private val bluetoothService: BluetoothService by inject()
    private val audioManager get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80) }
    private var ringtone: Ringtone? = null

    val outputDispatcher = OutputDispatcher()
    var currentOutputType = initialOutputType
        private set

    fun initialize() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setOutputType(currentOutputType)
    }

    fun setOutputType(type: CsgSoundOutputType) {
        audioManager.isSpeakerphoneOn = type == CsgSoundOutputType.LOUDSPEAKER
        if (type == CsgSoundOutputType.BLUETOOTH) {
            bluetoothService.startBluetooth()
            bluetoothService.startScoCallback()
        } else if (currentOutputType == CsgSoundOutputType.BLUETOOTH) {
            bluetoothService.stopBluetooth()
        }
        currentOutputType = type
        outputDispatcher.listeners.forEach { it.accept(type) }
    }

    /** Ringback for the caller and the ring tone for the callee while the call rings. */
    fun onCallStateChanged(state: CsgCallState) {
        stopTones()
        if (state == CsgCallState.RINGING) {
            if (direction == CsgCallDirection.OUTGOING) {
                toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE)
            } else {
                ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                ringtone?.play()
            }
        }
    }

    /** A short beep tells the user the call is secured; then the recorder may send. */
    fun setSecured(secured: Boolean) {
        if (secured) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 200)
        }
        onReady()
    }

    /** Plays the key's tone and hands the digit (0-15, as DialPadObserver.parseDtmf) to the encoder. */
    fun sendDigit(digit: Byte) {
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_0 + digit, 150)
        (DialPadObserver.listenerRef.get() as? DtmfEncoder)?.queue?.add(DtmfEncoder.DtmfRequest(digit))
    }

    fun onCallEnded(cause: CsgDisconnectCause?) {
        stopTones()
        if (cause == CsgDisconnectCause.BUSY) {
            toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 1000)
        }
        if (currentOutputType == CsgSoundOutputType.BLUETOOTH) {
            bluetoothService.stopBluetooth()
        }
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    private fun stopTones() {
        toneGenerator.stopTone()
        ringtone?.stop()
        ringtone = null
    }
}
