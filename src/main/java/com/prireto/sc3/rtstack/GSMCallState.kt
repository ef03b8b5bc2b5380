package com.prireto.sc3.rtstack

/**
 * The state of the phone's own (GSM) call, if any.
 */
enum class GSMCallState {
    RELEASED,
    RINGING,
    IN_CALL
}
