/*
 * Wraps a native Opus encoder and decoder from the sc3_opus library. The constructor creates both
 * as native handles for 16 kHz mono; the encoder is set to VoIP, narrowband, 12000 bit/s and
 * complexity 10, without VBR or DTX. encode and decode hold the read lock of their own
 * ReadWriteLock while using a handle. The release methods take the write lock, destroy the handle
 * and zero it, so a release waits for calls in progress, and later calls throw instead of reaching
 * a freed object. Each side can be released once; a second release throws.
 */
package com.prireto.sc3.audio;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Opus {

    /**
     * Each enum constant carries the numeric code that getValue passes to the native layer.
     */
    public static final OPUS_BANDWIDTH DEFAULT_BANDWIDTH = OPUS_BANDWIDTH.NARROWBAND;
    public static final OPUS_APPLICATION DEFAULT_APPLICATION = OPUS_APPLICATION.VOIP;

    public enum OPUS_BANDWIDTH{
        NARROWBAND(OPUS_BANDWIDTH_NARROWBAND),
        MEDIUMBAND(OPUS_BANDWIDTH_MEDIUMBAND),
        WIDEBAND(OPUS_BANDWIDTH_WIDEBAND),
        SUPERWIDEBAND(OPUS_BANDWIDTH_SUPERWIDEBAND),
        FULLBAND(OPUS_BANDWIDTH_FULLBAND);

        public int value;

        OPUS_BANDWIDTH(int value) { this.value = value; }

        public int getValue(){ return this.value; }
    }

    public enum OPUS_APPLICATION{
        VOIP(OPUS_APPLICATION_VOIP),
        AUDIO(OPUS_APPLICATION_AUDIO),
        RESTRICTED_LOWDELAY(OPUS_APPLICATION_RESTRICTED_LOWDELAY);

        public int value;

        OPUS_APPLICATION(int value) { this.value = value; }

        public int getValue(){ return this.value; }
    }

    public Opus() {

        // The sample rate and channel count here must match the decoder's, which uses the same
        // 16000 and 1.
        encoderHandle = doEncoderCreate(
                16000,
                1,
                DEFAULT_APPLICATION.getValue(),
                false,
                false,
                DEFAULT_BANDWIDTH.getValue(),
                12000, // bitrate
                10 // complexity
        );

        decoderHandle = doDecoderCreate(
                16000,
                1);
    }

    /**
     * encode, decode and both release methods treat zero as no native object.
     */
    public long encoderHandle = 0;
    public long decoderHandle = 0;

    /**
     * Separate locks let encoding and decoding proceed independently, and several calls on one
     * side can share its read lock.
     */
    public final ReadWriteLock encoderLock = new ReentrantReadWriteLock();
    public final ReadWriteLock decoderLock = new ReentrantReadWriteLock();


    private static final int OPUS_APPLICATION_VOIP = 2048;
    private static final int OPUS_APPLICATION_AUDIO = 2049;
    private static final int OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051;

    private static final int OPUS_BANDWIDTH_NARROWBAND = 1101;
    private static final int OPUS_BANDWIDTH_MEDIUMBAND = 1102;
    private static final int OPUS_BANDWIDTH_WIDEBAND = 1103;
    private static final int OPUS_BANDWIDTH_SUPERWIDEBAND = 1104;
    private static final int OPUS_BANDWIDTH_FULLBAND = 1105;

    public final native long doEncoderCreate(int Fs, int channels, int application, boolean vbr, boolean dtx, int bandwidth, int bitrate, int complexity);
    public final native int doEncode(long encoderHandle, short[] pcmAudio, int samplesCount, byte[] opusAudio, int packetSize);
    public final native void doEncoderDestroy(long encoderHandle);

    public final native long doDecoderCreate(int Fs, int channels);
    public final native int doDecode(long decoderHandle, byte[] opusAudio, int packetSize, short[] pcmAudio, int samplesCount, int decodeFEC);
    public final native void doDecoderDestroy(long decoderHandle);

    static {
        // Runs when the class loads, before any native method can be called; if the library is
        // missing, class initialization fails.
        System.loadLibrary("sc3_opus");
    }


    public int encode(short pcmAudio[], int samplesCount,
                      byte opusAudio[], int packetSize) {

        // The read lock lets encodes run together while keeping releaseEncoder out until they
        // finish.
        encoderLock.readLock().lock();
        try{
            if (0 != encoderHandle) {
                // Arguments go to the native encoder unchanged, and its result is returned as is.
                return doEncode(
                        encoderHandle,
                        pcmAudio,
                        samplesCount,
                        opusAudio,
                        packetSize);
            }else{
                throw new RuntimeException("Native encoder already released");
            }
        }finally {
            encoderLock.readLock().unlock();
        }
    }

    public void releaseEncoder(){
        encoderLock.writeLock().lock();
        try{
            if (0 != encoderHandle) {
                doEncoderDestroy(encoderHandle);
                // Zeroing under the write lock makes any later encode throw rather than reach the
                // destroyed encoder.
                encoderHandle = 0;
            }else{
                throw new RuntimeException("Native encoder already released");
            }
        }finally {
            encoderLock.writeLock().unlock();
        }
    }

    public int decode(byte opusAudio[], int packetSize,
                      short pcmAudio[], int samplesCount, int decodeFEC){
        decoderLock.readLock().lock();
        try{
            if (0 != decoderHandle) {

                // decodeFEC is passed through to the native decoder as an int flag.
                return doDecode(
                        decoderHandle,
                        opusAudio,
                        packetSize,
                        pcmAudio,
                        samplesCount,
                        decodeFEC);
            }else{
                throw new RuntimeException("Native decoder already released");
            }
        }finally {
            decoderLock.readLock().unlock();
        }
    }

    public void releaseDecoder(){
        decoderLock.writeLock().lock();
        try{
            if (0 != decoderHandle) {
                doDecoderDestroy(decoderHandle);
                // Zeroing under the write lock makes any later decode throw rather than reach the
                // destroyed decoder.
                decoderHandle = 0;
            }else{
                throw new RuntimeException("Native decoder already released");
            }
        }finally {
            decoderLock.writeLock().unlock();
        }

    }
}
