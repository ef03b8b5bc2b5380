package com.soltavia.csg4.services.call

/**
 * One call of the call history and the contact it was with; times in epoch milliseconds.
 */
data class CsgCallRecord(
    val id: Long,
    val contactUid: String,
    val contactName: String,
    val timestamp: Long,
    val timestampEnded: Long?,
    val incoming: Boolean,
    val read: Boolean,
    val disconnectCause: CsgDisconnectCause
)
