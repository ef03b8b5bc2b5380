package com.soltavia.csg4.services.call

/**
 * The states a call goes through, as the call screen and banner show them.
 */
enum class CsgCallState {
    UNKNOWN,
    CONTACTING,
    RINGING,
    CONNECTING,
    SECURING,
    IN_CALL,
    RECONNECTING,
    DISCONNECTING,
    DISCONNECTED
}
