/*
 * Encodes PCM frames through a shared Opus instance, archives each encoded frame as outgoing call
 * data, and groups every three frames into one returned payload. Calls that do not complete a
 * group return null. encodeFrame and close share the object's lock, so a frame is never encoded
 * after close has released the native encoder and decoder.
 */
package com.prireto.sc3.rtstack.codec;

import com.soltavia.csg4.services.CsgProvider;
import com.prireto.sc3.audio.Opus;
import com.prireto.sc3.enums.ArchiverMessageType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class OpusEncoder {

    public volatile boolean closed = false;
    public final Opus opus;
    public final ByteArrayOutputStream buffer;
    public int frameCount;

    public OpusEncoder(Opus opus) {
        this.opus = opus;
        buffer = new ByteArrayOutputStream();
        frameCount = 0;
    }

    public byte[] encode(short[] data) {
        // Each encoded frame must fit in these 30 bytes, the maximum size passed to opus.encode.
        final byte[] encodedOutput = new byte[30];
        final int encodedSize = encodeFrame(data, encodedOutput, -1);

        // A closed encoder returns the -1 passed in, and a failed encode returns a non-positive
        // size, so the frame is neither buffered nor counted.
        if (encodedSize > 0) {
            CsgProvider.instance.archiver().archive(ArchiverMessageType.CALL_OUTGOING, Arrays.copyOf(encodedOutput, encodedSize));
            buffer.write(encodedOutput, 0, encodedSize);
            frameCount += 1;

            // Three encoded frames are grouped into one payload
            if (frameCount == 3) {
                // Worked through: the first and second frames return null, and the third returns
                // all three frames joined, then the buffer empties.
                frameCount = 0;
                byte[] payload = buffer.toByteArray();
                buffer.reset();

                return payload;
            }
        }

        return null;
    }

    public final synchronized int encodeFrame(short[] inputData, byte[] encodedOutput, int error) {
        if (!closed) {
            return opus.encode(inputData, inputData.length, encodedOutput, encodedOutput.length);
        } else {
            return error;
        }
    }

    public synchronized void close() {
        closed = true;
        opus.releaseEncoder();
        opus.releaseDecoder();
    }
}
