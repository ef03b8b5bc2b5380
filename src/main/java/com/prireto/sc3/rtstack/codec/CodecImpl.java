/*
 * Holds one encoder and one decoder together in two final fields.
 */
package com.prireto.sc3.rtstack.codec;

public class CodecImpl {

    public final Decoder decoder;
    public final OpusEncoder encoder;

    public CodecImpl(OpusEncoder encoder, Decoder decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }
}
