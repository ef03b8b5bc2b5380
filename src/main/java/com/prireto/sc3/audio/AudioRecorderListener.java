/*
 * Callback contract for receivers of recorded audio: a readiness signal and blocks of PCM samples.
 */
package com.prireto.sc3.audio;

public interface AudioRecorderListener {

    void onReady();

    void onAudioData(short []audioData);

}
