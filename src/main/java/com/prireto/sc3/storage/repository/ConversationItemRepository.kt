package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.soltavia.csg4.services.call.CsgDisconnectCause
import java.util.Date

/**
 * The items of the account's conversations, each kind in its own table.
 */
interface ConversationItemRepository {
    /** Writes [item] back to the table of its kind. */
    fun update(item: DbConversationItem)

    fun findAttachment(id: Long): DbAttachment

    /** The item of kind [type] made at [timestamp], or null. */
    fun findByTimestamp(timestamp: Date, type: DbConversationItemType): DbConversationItem?

    /** The sent or received item with the message id [guid], or null. */
    fun findMessageByGuid(guid: String): DbMessageApiItem?

    /** Stores a call with [contact] in [conversation], begun at [timestamp], with its cause so far. */
    fun addCall(conversation: DbConversation, contact: DbContact, status: CsgDisconnectCause, timestamp: Date, incoming: Boolean, markAsRead: Boolean): DbCall
}
