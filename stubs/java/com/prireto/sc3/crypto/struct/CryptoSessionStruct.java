// Stand-in for the crypto engine's session state record.
package com.prireto.sc3.crypto.struct;

import com.prireto.sc3.crypto.enums.CoreReturnEnum;

public class CryptoSessionStruct {
    public int sessionId;
    public CoreReturnEnum status;
    public byte[] mediaKey;
    public byte[] sessionKey;
}
