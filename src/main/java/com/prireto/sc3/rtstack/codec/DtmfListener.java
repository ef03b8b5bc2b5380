/*
 * Marker interface with no methods, which DtmfEncoder implements.
 */
package com.prireto.sc3.rtstack.codec;

public interface DtmfListener {
}
