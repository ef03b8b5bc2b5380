/*
 * Pass-through decoder that returns the given payload array itself, uncopied.
 */
package com.prireto.sc3.rtstack.codec;

public class DecoderImpl implements Decoder {

    @Override
    public byte[] decode(byte[] payload) {
        return payload;
    }
}
