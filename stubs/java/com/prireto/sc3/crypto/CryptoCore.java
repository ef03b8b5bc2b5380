// Stand-in for the maker's native crypto engine's base type: what the app calls on any core.
package com.prireto.sc3.crypto;

import com.prireto.sc3.crypto.struct.CryptoStruct;

public abstract class CryptoCore {
    /** The identity fingerprint (text in {@code message}) of the public key that belongs to the private key. */
    public abstract CryptoStruct getFingerprintTID(byte[] privateKey);

    public abstract String getVersion();
}
