package com.prireto.sc3.audio;

/**
 * A source of recorded frames. The state listener is a marker type with no methods, so callers
 * cast to the concrete classes.
 */
public interface AudioRecorder {

    int read(short[] audioData);

    interface AudioRecorderStateListener {}

    class AudioRecordInitializationException extends RuntimeException {}
}
