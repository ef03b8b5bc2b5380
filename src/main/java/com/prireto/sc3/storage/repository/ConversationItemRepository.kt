package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

/**
 * The items of the conversations (messages, attachments, key exchanges, calls), each kept in the
 * table of its kind.
 */
interface ConversationItemRepository {
    fun insert(item: DbConversationItem)
    fun update(item: DbConversationItem)
    fun findAttachment(id: Long): DbAttachment
    fun findMessageByGuid(guid: String): DbMessageApiItem?
    fun findByStatus(conversationId: Long, status: DbMessageStatus): List<DbMessageApiItem>
    fun findByTimestamp(timestamp: Date, type: DbConversationItemType): DbConversationItem?
    fun countUnread(conversationId: Long): Int
}
