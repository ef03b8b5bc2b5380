/*
 * Opens an AudioRecord from an AudioPropertyRequest, releasing and recreating it when it comes up
 * uninitialized. On success it reports readiness to the listener and enables acoustic echo
 * cancellation for its session. read then pulls PCM samples without blocking. The listener passed
 * to init must be an AudioRecordingManager, because it is cast to one.
 */
package com.prireto.sc3.audio;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;

import com.prireto.sc3.logging.Logger;

public class AudioRecorderImpl implements AudioRecorder {

    /**
     * Created by init and replaced on each retry; AudioRecordingManager.startRecording reads this
     * field directly.
     */
    public android.media.AudioRecord audioRecord;

    public AudioRecorderStateListener stateListener;

    /**
     * Set only after a successful init; until then read returns -1.
     */
    public boolean recording = false;

    /**
     * Counts retries across recursive init calls, and is reset only when the limit is reached.
     */
    public int initAttempts = 0;


    public void init(AudioPropertyRequest request, AudioRecorderStateListener stateListener) {

        this.stateListener = stateListener;

        audioRecord = new android.media.AudioRecord(
                request.source,
                request.sampleRate,
                request.channelConfig,
                request.audioFormat,
                request.bufferSize);

        int audioRecordState = audioRecord.getState();
        // Explicit error codes fail at once, without retrying.
        if(audioRecordState == android.media.AudioRecord.ERROR || audioRecordState == android.media.AudioRecord.ERROR_BAD_VALUE || audioRecordState == android.media.AudioRecord.ERROR_INVALID_OPERATION)
            throw new AudioRecordInitializationException();

        if(audioRecordState != android.media.AudioRecord.STATE_INITIALIZED) {

            // Starting from 0, ten retries are made; on the eleventh uninitialized state the check
            // sees 10 and throws.
            if(initAttempts++ >= 10) {
                initAttempts = 0;
                throw new AudioRecordInitializationException();
            }

            // The failed native recorder is released before the next attempt so it is not left
            // open.
            audioRecord.release();
            audioRecord = null;

            init(request, stateListener);
        } else {

            Logger.log(AudioRecorderImpl.class.getSimpleName(), "Audio recorder initiated with values: "
                                                                            + "source: "         + audioRecord.getAudioSource()
                                                                            + ", sampleRate:"    + audioRecord.getSampleRate()
                                                                            + ", channelConfig:" + audioRecord.getChannelConfiguration()
                                                                            + ", audioFormat:"   + audioRecord.getAudioFormat()
                                                                            + ", minBufferSize:" + audioRecord.getBufferSizeInFrames());

            // Notify listeners
            ((AudioRecordingManager) this.stateListener).onInitialized();
            // Set after the manager's onInitialized has run.
            this.recording = true;
        }

        // creates an instance of the AcousticEchoCanceler for the session ID of an AudioRecord session
        AcousticEchoCanceler echoCanceler= AcousticEchoCanceler.create(audioRecord.getAudioSessionId());

        // create returns null on devices with no echo canceller, and recording then continues
        // without one.
        if(echoCanceler != null){
            boolean echoStatus = echoCanceler.setEnabled(true) == AudioEffect.SUCCESS;

            // Report AEC activation
            Logger.log(AudioRecorderImpl.class.getSimpleName(), "AEC activation: " + echoStatus);
        }
    }

    @Override
    public int read(short[] audioData) {

        if(audioData == null) throw new IllegalArgumentException();

        // -1 signals that init never succeeded.
        if(!recording) return -1;

        // A non-blocking read returns the shorts already buffered, possibly zero, or a negative
        // error code.
        return audioRecord.read(audioData, 0, audioData.length, android.media.AudioRecord.READ_NON_BLOCKING);
    }


}
