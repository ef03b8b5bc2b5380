/*
 * Builds one page of a conversation's messages. It loads every item of the conversation from all
 * four tables, sorted newest first, skips offset items, keeps limit items and converts each one by
 * its row class. Audio and voice-note attachments become playable messages, and other attachments
 * become plain attachment messages.
 */
package com.soltavia.csg4.services.messaging.loader

import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgKeyExchangeMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import com.prireto.sc3.modules.messaging.MessageType
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * One page of a conversation's items as messages, newest first: items offset until offset+limit.
 */
class CsgMessageLoader(
    private val session: DaoSession,
    private val conversationId: Long,
    private val offset: Int,
    private val limit: Int
) : KoinComponent {
    private val attachmentService: CsgAttachmentService by inject()

    /**
     * Paging happens in memory after the whole conversation is loaded: offset 20 with limit 20
     * gives items 20 to 39, and an offset past the end gives an empty list.
     */
    fun execute(): List<CsgMessage> =
        session.conversationItems(conversationId).drop(offset).take(limit).mapNotNull { toMessage(it) }

    /**
     * The stored status and disconnect cause are ordinals used as indexes into the enum arrays,
     * and a call's start time is its item timestamp. Rows of any other class give null and are
     * dropped by mapNotNull.
     */
    private fun toMessage(item: DbConversationItem): CsgMessage? = when (item) {
        is DbMessage -> CsgTextMessageDTO(item.id, item.timestamp.time, item.incoming, item.read, status(item.messageStatus), item.text)
        is DbKeyExchange -> CsgKeyExchangeMessageDTO(item.id, item.timestamp.time, item.incoming, item.read, item.enumKeyType.name)
        is DbCall -> CsgCallMessageDTO(item.id, item.timestamp.time, item.read, !item.incoming,
            CsgDisconnectCause.values()[item.disconnectCause], item.timestamp.time, item.timestampEnded?.time)
        is DbAttachment -> attachmentService.toAttachment(item).let {
            // Only voice notes and audio get the playable subclass, whose uniqueId is the item id.
            if (it.attachmentType == MessageType.VOICE_NOTE || it.attachmentType == MessageType.AUDIO)
                CsgAudioMessageDTO(item.id, item.timestamp.time, item.read, status(item.messageStatus), it)
            else CsgAttachmentMessage(item.timestamp.time, item.read, status(item.messageStatus), it)
        }
        else -> null
    }

    private fun status(ordinal: Int) = DbMessageStatus.values()[ordinal]
}
