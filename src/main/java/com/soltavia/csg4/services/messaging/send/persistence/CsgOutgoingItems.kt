package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.services.CsgProvider
import java.util.UUID

/**
 * New, not yet stored items of the local user: read, timestamped now, status NONE, with a fresh
 * request id for the send controller.
 */
internal object CsgOutgoingItems {

    fun text(text: String, conversationId: Long) = outgoing(DbMessage(), conversationId).apply {
        this.text = text
    }

    fun attachment(conversationId: Long, quality: Float?) = outgoing(DbAttachment(), conversationId).apply {
        this.quality = quality
        setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
    }

    /**
     * Carries the local user's public identity key.
     */
    fun keyExchange(type: DbKeyExchangeType, conversationId: Long) = outgoing(DbKeyExchange(), conversationId).apply {
        enumKeyType = type
        keyData = CsgProvider.instance.userCryptoDetails().publicKey
    }

    /**
     * A new outgoing item with the content of item (text, or file and key material), in another
     * conversation.
     */
    fun copy(item: DbMessageApiItem, conversationId: Long, archiverMessageType: ArchiverMessageType = ArchiverMessageType.NONE): DbMessageApiItem =
        when (item) {
            is DbMessage -> text(item.text, conversationId)
            is DbAttachment -> attachment(conversationId, item.quality).also {
                it.path = item.path
                it.keyMaterial = item.keyMaterial
                it.filename = item.filename
                it.mimeType = item.mimeType
                it.fileSize = item.fileSize
                it.messageType = item.messageType
                it.thumbnail = item.thumbnail
            }
            else -> throw IllegalArgumentException("Cannot copy ${item.type()}")
        }.also { it.archiverMessageType = archiverMessageType }

    private fun <T : DbMessageApiItem> outgoing(item: T, conversationId: Long): T = item.apply {
        this.conversationId = conversationId
        incoming = false
        read = true
        timestamp = System.currentTimeMillis()
        requestId = UUID.randomUUID().toString()
        updateStatus(DbMessageStatus.NONE)
    }
}
