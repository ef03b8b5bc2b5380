/*
 * Encodes one 320-sample frame of a 440 Hz sine into at most 30 bytes and decodes it back. The
 * frame is 20 ms at the 16 kHz rate the sine is computed for. A null packet then stands for a lost
 * frame, which the decoder must still fill with 320 samples.
 */
package com.prireto.sc3.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OpusTest {
    @Test
    public void encodedFrameDecodesToAudioAndALostFrameIsConcealed() {
        Opus opus = new Opus();
        short[] frame = new short[320];
        for (int i = 0; i < frame.length; i++) frame[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
        byte[] packet = new byte[30];
        int size = opus.encode(frame, frame.length, packet, packet.length);
        assertTrue(size > 0 && size <= 30);

        short[] decoded = new short[320];
        assertEquals(320, opus.decode(packet, size, decoded, decoded.length, 0));
        int peak = 0;
        for (short s : decoded) peak = Math.max(peak, s);
        // The input swings to 8000, so a peak above 1000 shows the tone came through the lossy
        // coding instead of decoding to silence.
        assertTrue(peak > 1000);
        assertEquals(320, opus.decode(null, 0, decoded, decoded.length, 0));
        opus.releaseEncoder();
        opus.releaseDecoder();
    }
}
