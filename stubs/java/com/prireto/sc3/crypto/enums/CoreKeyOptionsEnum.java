// Stand-in for the crypto engine's key kinds: password keys for encryption / decryption, a symmetric key.
package com.prireto.sc3.crypto.enums;

public enum CoreKeyOptionsEnum {
    SCORE_TYPE_PW_ENC,
    SCORE_TYPE_PW_DEC,
    SCORE_TYPE_SYM1
}
