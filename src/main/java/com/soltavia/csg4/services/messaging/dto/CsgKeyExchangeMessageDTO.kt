/*
 * A key exchange shown in a conversation, with its key type's name as its text.
 */
package com.soltavia.csg4.services.messaging.dto

import com.prireto.sc3.modules.messaging.MessageType

class CsgKeyExchangeMessageDTO(
    id: Long,
    timestamp: Long,
    incoming: Boolean,
    read: Boolean,
    val text: String
) : CsgMessage(id, timestamp, MessageType.KEY_EXCHANGE, incoming, read)
