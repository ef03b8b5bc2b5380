// Stand-in for the crypto engine's return codes, in the engine's order (0 success, 38/39 secured,
// 43 key exchange pending, others errors).
package com.prireto.sc3.crypto.enums;

public enum CoreReturnEnum {
    SCORE_SUCCESS,
    SCORE_ERROR_1,
    SCORE_ERROR_2,
    SCORE_ERROR_3,
    SCORE_ERROR_4,
    SCORE_ERROR_5,
    SCORE_ERROR_6,
    SCORE_ERROR_7,
    SCORE_ERROR_8,
    SCORE_ERROR_9,
    SCORE_ERROR_10,
    SCORE_ERROR_11,
    SCORE_ERROR_12,
    SCORE_ERROR_13,
    SCORE_ERROR_14,
    SCORE_ERROR_15,
    SCORE_ERROR_16,
    SCORE_ERROR_17,
    SCORE_ERROR_18,
    SCORE_ERROR_19,
    SCORE_ERROR_20,
    SCORE_ERROR_21,
    SCORE_ERROR_22,
    SCORE_ERROR_23,
    SCORE_ERROR_24,
    SCORE_ERROR_25,
    SCORE_ERROR_26,
    SCORE_ERROR_27,
    SCORE_ERROR_28,
    SCORE_ERROR_29,
    SCORE_ERROR_30,
    SCORE_ERROR_31,
    SCORE_ERROR_32,
    SCORE_ERROR_33,
    SCORE_ERROR_34,
    SCORE_ERROR_35,
    SCORE_ERROR_36,
    SCORE_ERROR_37,
    SCORE_SECURED,
    SCORE_SECURED_NEW_KEY,
    SCORE_ERROR_40,
    SCORE_ERROR_41,
    SCORE_ERROR_AUTHENTICATION,
    SCORE_KEY_EXCHANGE_PENDING;

    public static CoreReturnEnum toEnum(int code) {
        return code >= 0 && code < values().length ? values()[code] : SCORE_ERROR_1;
    }
}
