package com.prireto.sc3.audio;

/**
 * These are marker types only. The listener has no methods, so callers cast to the concrete
 * classes instead.
 */
public interface AudioRecorder {

    interface AudioRecorderStateListener {}

    class AudioRecordInitializationException extends RuntimeException {}
}
