/*
 * Drives the microphone side of a call. initRecorder keeps building parameter requests from
 * SAMPLE_RATES until AudioRecorderImpl accepts one. startRecording then starts the platform
 * recorder and hands the recorder, listener, parameters and echo canceller to a new
 * AudioCollector. The manager is also the recorder's state listener, and onInitialized sets the
 * flag that startRecording requires. If initRecorder has not succeeded first, startRecording does
 * nothing.
 */
package com.prireto.sc3.audio;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.soltavia.csg4.services.call.engine.AudioCollector;
import com.soltavia.csg4.services.call.engine.EchoCanceller;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.logging.records.recording.AudioRecordInitializationFailedRecord;

// Manages recording session
public class AudioRecordingManager implements AudioRecorder.AudioRecorderStateListener {

    /**
     * Rates are tried in order, 32000 first; nextSampleRate walks this array once.
     */
    public static final int []SAMPLE_RATES = new int[] {32000, 16000};

    public AudioPropertyRequest propertyRequest;

    public AudioCollector audioCollector;

    public boolean active = false;

    // Recording object and attributes
    public AudioRecorder recorder = new AudioRecorderImpl();
    public final AudioRecorderListener listener;

    public boolean initialized = false;

    /**
     * volatile so a write is visible to other threads that read the flag.
     */
    public volatile boolean muted = false;

    /**
     * Index of the next rate to try; it only grows, so each rate is handed out at most once per
     * manager.
     */
    public int sampleRateIndex = 0;

    public void setMuted(Boolean muted){
        this.muted = muted;
    }

    public AudioRecordingManager(AudioRecorderListener listener) {
        this.listener = listener;
    }

    public void onInitialized() {

        Logger.log(AudioRecordingManager.class.getSimpleName(), "Audio record initialized");

        this.initialized = true;

    }

    public void onStopped(){
        Logger.log(AudioRecordingManager.class.getSimpleName(), "Audio record stopped");

    }

    public void onStarted(){
        Logger.log(AudioRecordingManager.class.getSimpleName(), "Audio recording started");
    }

    public void startRecording(EchoCanceller echoCanceller){
        // Does nothing unless onInitialized has run.
        if(this.initialized) {
            // The cast requires recorder to still be an AudioRecorderImpl.
            AudioRecorderImpl recorderImpl = (AudioRecorderImpl) recorder;
            recorderImpl.audioRecord.startRecording();
            ((AudioRecordingManager) recorderImpl.stateListener).onStarted();

            audioCollector = new AudioCollector(recorder, listener, propertyRequest, echoCanceller);
            audioCollector.start();
        }
    }

    // Initialize audio recorder trying out the sample rates until one leads to successful result
    // If all sample rates are tried out without success, throw exception
    public final void initRecorder(AudioRecorder recorder, AudioPropertyRequest request) {

        // Try initializing audio recorder with given parameters
        try {
            ((AudioRecorderImpl) recorder).init(request, this);
            // Reached only when init returned without throwing.
            this.propertyRequest = request;
        } catch(AudioRecorder.AudioRecordInitializationException | IllegalArgumentException e) {
            // Write log
            Logger.log(new AudioRecordInitializationFailedRecord(request));

            // Recursively call initialize method with new set of values
            initRecorder(recorder, createRequest(nextSampleRate()));
        }
    }

    public final AudioPropertyRequest createRequest(int sampleRate) {
        try {
            return new AudioPropertyRequest(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, MediaRecorder.AudioSource.VOICE_COMMUNICATION);

        } catch (Exception ignored) {
            // Invalid parameters skip to the next rate. The exception nextSampleRate throws when
            // rates run out is raised inside this handler and leaves the method.
            return createRequest(nextSampleRate());
        }
    }

    public final int nextSampleRate() {
        // Make sure there is next element in the list
        if(!(sampleRateIndex < SAMPLE_RATES.length)) throw new RecordingManagerInitializationException();

        // For example, the first call returns 32000 and sets the index to 1, the second returns
        // 16000, and the third throws.
        return SAMPLE_RATES[sampleRateIndex++];
    }

    public class RecordingManagerInitializationException extends RuntimeException { }
}
