package com.soltavia.csg4.services.call

/**
 * Why a call ended, as stored in the call history. The codes of the causes the signalling stack
 * reports are those of [com.prireto.sc3.sstack.SStack.CallDisconnectCause] (its END_CALL is
 * SUCCESS here).
 */
enum class CsgDisconnectCause(val code: Int) {
    BUSY(0),
    CANCELLED(1),
    REJECTED(2),
    UNSUPPORTED_CRYPTO(3),
    UNSUPPORTED_CODECS(4),
    ERROR(5),
    ANSWERED_ELSEWHERE(6),
    SUCCESS(7),
    CALLEE_OFFLINE(8),
    LOST_CONNECTION(9),
    CALL_DISCONNECT_TIMEOUT(10),
    CALL_DISCONNECT_NO_ANSWER(11),
    IN_CALL(12),
    FAILED_CALL(13),
    UNKNOWN(14);

    companion object {
        /** The cause stored in a call's history row. */
        @JvmStatic
        fun fromCode(code: Int): CsgDisconnectCause = values().find { it.code == code } ?: UNKNOWN
    }
}
