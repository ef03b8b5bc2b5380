/*
 * Strips the two-byte header written by DtmfEncoder and returns a copy of the bytes that follow
 * it.
 */
package com.prireto.sc3.rtstack.codec;

import java.io.ByteArrayOutputStream;

public class DtmfDecoder implements Decoder {

  @Override
  public byte[] decode(byte[] payload) {
    // A payload shorter than two bytes gives a negative size, which the stream constructor rejects
    // with an exception.
    final int payloadSize = payload.length - 2;
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream(payloadSize);
    buffer.write(payload, 2, payloadSize);

    return buffer.toByteArray();
  }
}
