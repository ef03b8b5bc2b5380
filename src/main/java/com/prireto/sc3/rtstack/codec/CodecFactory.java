/*
 * Declares an unchecked exception type that carries only a message.
 */
package com.prireto.sc3.rtstack.codec;

public class CodecFactory {

    public static class CodecUnsupportedException extends RuntimeException {
        public CodecUnsupportedException(String message) {
            super(message);
        }
    }

}
