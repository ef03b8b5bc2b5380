package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date
import java.util.UUID

/**
 * New, not yet stored items of the local user: read, timestamped now, status NONE, with a fresh
 * request id for the send controller.
 */
internal object CsgOutgoingItems {

    fun text(text: String, conversationId: Long) =
        DbMessage(null, conversationId, Date(), false, true, null, DbMessageStatus.NONE.ordinal, newRequestId(), text)

    fun attachment(conversationId: Long, quality: Float?) =
        DbAttachment(null, conversationId, Date(), false, true, null, DbMessageStatus.NONE.ordinal, newRequestId(),
            DbAttachmentStatus.DOWNLOADED.ordinal, null, null, null, null, null, null, null, null, quality, null, null)

    fun keyExchange(type: DbKeyExchangeType, conversationId: Long) =
        DbKeyExchange(null, conversationId, Date(), false, true, null, DbMessageStatus.NONE.ordinal, newRequestId(), type.ordinal)

    /**
     * A new outgoing item with the content of item (text, or file and key material), in another
     * conversation.
     */
    fun copy(item: DbMessageApiItem, conversationId: Long): DbMessageApiItem = when (item) {
        is DbMessage -> text(item.text, conversationId)
        is DbAttachment -> attachment(conversationId, item.imageQuality).also {
            it.path = item.path
            it.keyMaterial = item.keyMaterial
            it.filename = item.filename
            it.mimeType = item.mimeType
            it.fileSize = item.fileSize
            it.thumbnail = item.thumbnail
            it.voiceNoteDuration = item.voiceNoteDuration
        }
        else -> throw IllegalArgumentException("Cannot copy ${item.javaClass.simpleName}")
    }

    private fun newRequestId() = UUID.randomUUID().toString()
}
