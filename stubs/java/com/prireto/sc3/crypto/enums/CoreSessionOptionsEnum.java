// Stand-in for the crypto engine's session kinds.
package com.prireto.sc3.crypto.enums;

public enum CoreSessionOptionsEnum {
    SCORE_FILE_DATA,
    SCORE_EMAIL_DATA,
    SCORE_VOICE
}
