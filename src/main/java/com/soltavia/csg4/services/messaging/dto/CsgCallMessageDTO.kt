/*
 * A call shown in a conversation; incoming is the inverse of isOutgoing, and endTime is null when
 * no end was stored.
 */
package com.soltavia.csg4.services.messaging.dto

import com.prireto.sc3.modules.messaging.MessageType
import com.soltavia.csg4.services.call.CsgDisconnectCause

class CsgCallMessageDTO(
    id: Long,
    timestamp: Long,
    read: Boolean,
    val isOutgoing: Boolean,
    val disconnectCause: CsgDisconnectCause,
    val startTime: Long?,
    val endTime: Long?
) : CsgMessage(id, timestamp, MessageType.CALL_RECORD, !isOutgoing, read)
