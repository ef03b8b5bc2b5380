/*
 * Maps one received payload byte array to an output byte array.
 */
package com.prireto.sc3.rtstack.codec;

public interface Decoder {

    byte[] decode(byte[] payload);
}
