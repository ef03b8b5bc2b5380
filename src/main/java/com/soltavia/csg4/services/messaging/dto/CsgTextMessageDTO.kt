/*
 * A text message of a conversation, whose send status may be null.
 */
package com.soltavia.csg4.services.messaging.dto

import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbMessageStatus

class CsgTextMessageDTO(
    id: Long,
    timestamp: Long,
    incoming: Boolean,
    read: Boolean,
    val status: DbMessageStatus?,
    val text: String
) : CsgMessage(id, timestamp, MessageType.TEXT, incoming, read)
