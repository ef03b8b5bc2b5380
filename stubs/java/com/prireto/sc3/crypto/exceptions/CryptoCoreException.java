// Stand-in for the crypto engine's error: a failed engine call.
package com.prireto.sc3.crypto.exceptions;

public class CryptoCoreException extends RuntimeException {
    public CryptoCoreException(String message) {
        super(message);
    }
}
