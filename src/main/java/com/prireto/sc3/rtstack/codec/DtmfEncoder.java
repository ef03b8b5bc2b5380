/*
 * Wraps the three-frame Opus grouping of OpusEncoder so that each grouped payload gets a two-byte
 * header carrying a queued code and a sequence number. Callers add DtmfRequest entries to the
 * public queue. Each call to encode that yields a payload asks nextCode for the head request,
 * which hands out the same code repeatedly and then drops it and advances the sequence. With
 * nothing queued the header is two zero bytes, so the header length stays fixed at two whenever a
 * payload is returned.
 */
package com.prireto.sc3.rtstack.codec;

import com.prireto.sc3.audio.Opus;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class DtmfEncoder extends OpusEncoder implements DtmfListener {

    public static class DtmfRequest {
        public final byte code;
        public final AtomicInteger sentCount;

        public DtmfRequest(byte code) {
            this.code = code;
            this.sentCount = new AtomicInteger(0);
        }
    }

    public class NoDtmfCodeToSendException extends RuntimeException {}

    private static final int VOICE_VAD = 0x00;
    private static final int ACTIVE_VAD = 0x10;

    public short sequence = 1;
    public final byte[] header = new byte[2];
    public final Queue<DtmfRequest> queue = new LinkedList<>();

    public DtmfEncoder() {
        super(new Opus());
    }

    @Override
    public byte[] encode(short[] data) {
        byte[] payload = super.encode(data);

        if (payload != null) {
            byte[] protocolData;

            try {
                byte code = nextCode();
                // Only the low eight bits are sent, so the sequence wraps: 256 is sent as 0.
                byte sequence = (byte) (this.sequence & 0xFF);

                // Two-byte header: sequence number, then the active flag with the code in the low nibble
                header[0] = sequence;
                // For example, sequence 1 and code 5 give header bytes 0x01 and 0x10 | 0x00 | 0x05
                // = 0x15, because & binds tighter than | and masks the code first.
                header[1] = (byte) (ACTIVE_VAD | VOICE_VAD | code & 0x0F);
                protocolData = header;
            } catch (NoDtmfCodeToSendException e) {
                // An empty queue yields two zero bytes, and no sequence number or active flag is
                // set.
                protocolData = new byte[2];
            }

            byte[] result = new byte[protocolData.length + payload.length];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(result.length);

            // The shared header array is copied into the stream here, so a later call rewriting it
            // does not change this result.
            bos.write(protocolData, 0, protocolData.length);
            bos.write(payload, 0, payload.length);

            result = bos.toByteArray();

            return result;
        } else {
            return null;
        }
    }

    public byte nextCode() {
        if (queue.isEmpty()) {
            throw new NoDtmfCodeToSendException();
        }

        DtmfRequest request = queue.peek();

        // Each code is sent five times before the sequence number advances
        if (request.sentCount.get() < 5) {
            request.sentCount.getAndIncrement();
            return request.code;
        } else {
            // The sequence advances only when a request is used up, and the recursion then serves
            // the next request or throws if none is left.
            sequence += 1;
            queue.remove();

            return nextCode();
        }
    }
}
