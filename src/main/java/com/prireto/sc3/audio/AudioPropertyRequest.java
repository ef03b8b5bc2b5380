/*
 * Checks a set of AudioRecord parameters and derives a recording buffer size from them. It rejects
 * any value the platform cannot serve with IllegalArgumentException, so callers can fall back to
 * other parameters.
 */
package com.prireto.sc3.audio;

import android.media.AudioRecord;

// Wrapper class for AudioRecord properties
public class AudioPropertyRequest {

    public final int sampleRate, channelConfig, audioFormat, source;
    public int bufferSize;

    public AudioPropertyRequest(int sampleRate, int channelConfig, int audioFormat, int source) {

        // Zero or negative values are rejected before the platform is queried.
        if(sampleRate <= 0)             throw new IllegalArgumentException("Invalid sample rate " + sampleRate);
        if(channelConfig <= 0)          throw new IllegalArgumentException("Invalid channel configuration " + channelConfig);
        if(audioFormat <= 0)            throw new IllegalArgumentException("Invalid audio format " + audioFormat);
        if(source <= 0)                 throw new IllegalArgumentException("Invalid source " + source);

        this.sampleRate     = sampleRate;
        this.channelConfig  = channelConfig;
        this.audioFormat    = audioFormat;
        this.source         = source;

        // Get minimum frame size in bytes
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // getMinBufferSize reports failure as a negative error code, so any non-positive result
        // means the combination is unsupported.
        if(bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize <= 0)
            throw new IllegalArgumentException("Cannot allocate minimum audio buffer size " + bufferSize);

        // Use three times the minimum buffer size
        bufferSize *= 3;
    }

    /**
     * Both values are fixed and do not depend on the sample rate this request was built with.
     */
    public int getFrameDurationMs() {
        return 20;
    }

    public int getPreferredSampleRate() {
        return 16000;
    }
}
