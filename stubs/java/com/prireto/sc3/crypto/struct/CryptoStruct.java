// Stand-in for the crypto engine's result record.
package com.prireto.sc3.crypto.struct;

public class CryptoStruct {
    public int sessionId;
    public byte[] key;
    public byte[] message;
    public byte[] keyExchangeData;
}
