/*
 * Checks, under Robolectric, that the jitter buffer plays frames in sequence-number order rather
 * than arrival order. It answers BUFFERING while too little is held and refuses a repeated packet.
 * A gap in the sequence comes out as a missing frame, and a packet whose turn has already been
 * read is refused as too old.
 */
package com.ralsalix.jitterbuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JitterBufferTest {
    @Test
    public void playsPacketsInSequenceOrderAndReportsGaps() {
        JitterBuffer buffer = JitterBuffer.create(3, 2, 15, 20, 3);
        assertEquals(Result.WRITE_OK, buffer.writePacket(11, new byte[]{11}));
        // Only packet 11 is held at this point, so the read is answered with BUFFERING and no
        // frame.
        assertEquals(Result.BUFFERING, buffer.readFrame().getResult());
        buffer.writePacket(10, new byte[]{10});
        buffer.writePacket(13, new byte[]{13});
        assertEquals(Result.DUPLICATE_FRAME, buffer.writePacket(13, new byte[]{13}));

        assertArrayEquals(new byte[]{10}, buffer.readFrame().getData());
        assertArrayEquals(new byte[]{11}, buffer.readFrame().getData());
        // Sequence 12 never arrived, so its turn yields MISSING_FRAME before 13 plays.
        assertEquals(Result.MISSING_FRAME, buffer.readFrame().getResult());
        assertArrayEquals(new byte[]{13}, buffer.readFrame().getData());
        // Writing 12 after its turn has been read out is refused with FRAME_TOO_OLD.
        assertEquals(Result.FRAME_TOO_OLD, buffer.writePacket(12, new byte[]{12}));
        buffer.destroy();
    }
}
