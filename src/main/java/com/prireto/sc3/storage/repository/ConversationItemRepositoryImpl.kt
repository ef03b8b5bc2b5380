/*
 * Serves conversation items from four DAOs of one session, one DAO per item table. Each method
 * picks its DAO either by the item's class or by the requested DbConversationItemType. A new item
 * kind therefore needs a branch in both update and findByTimestamp. Lookups by guid try messages,
 * then attachments, then key exchanges; calls are not searched.
 */
package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentDao
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbCallDao
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeDao
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageDao
import com.soltavia.csg4.services.call.CsgDisconnectCause
import java.util.Date

/**
 * The DAOs are taken from the session once, at construction.
 */
class ConversationItemRepositoryImpl(daoSession: DaoSession) : ConversationItemRepository {
    val messageDao: DbMessageDao = daoSession.dbMessageDao
    val attachmentDao: DbAttachmentDao = daoSession.dbAttachmentDao
    val callDao: DbCallDao = daoSession.dbCallDao
    val keyExchangeDao: DbKeyExchangeDao = daoSession.dbKeyExchangeDao

    /**
     * Dispatches on the runtime class; any other DbConversationItem subclass throws
     * IllegalArgumentException instead of being silently skipped.
     */
    override fun update(item: DbConversationItem) = when (item) {
        is DbMessage -> messageDao.update(item)
        is DbAttachment -> attachmentDao.update(item)
        is DbCall -> callDao.update(item)
        is DbKeyExchange -> keyExchangeDao.update(item)
        else -> throw IllegalArgumentException("Not a stored item: ${item.javaClass.name}")
    }

    override fun findAttachment(id: Long): DbAttachment = attachmentDao.load(id)

    /**
     * Matches the timestamp exactly. Each branch yields a query builder for its own table.
     */
    override fun findByTimestamp(timestamp: Date, type: DbConversationItemType): DbConversationItem? = when (type) {
        DbConversationItemType.MESSAGE -> messageDao.queryBuilder().where(DbMessageDao.Properties.Timestamp.eq(timestamp))
        DbConversationItemType.ATTACHMENT -> attachmentDao.queryBuilder().where(DbAttachmentDao.Properties.Timestamp.eq(timestamp))
        DbConversationItemType.CALL -> callDao.queryBuilder().where(DbCallDao.Properties.Timestamp.eq(timestamp))
        DbConversationItemType.KEY_EXCHANGE -> keyExchangeDao.queryBuilder().where(DbKeyExchangeDao.Properties.Timestamp.eq(timestamp))
    }.limit(1).unique()

    /**
     * The elvis chain stops at the first table that has the guid, so a message wins over an
     * attachment with the same guid.
     */
    override fun findMessageByGuid(guid: String): DbMessageApiItem? =
        messageDao.queryBuilder().where(DbMessageDao.Properties.Guid.eq(guid)).unique()
            ?: attachmentDao.queryBuilder().where(DbAttachmentDao.Properties.Guid.eq(guid)).unique()
            ?: keyExchangeDao.queryBuilder().where(DbKeyExchangeDao.Properties.Guid.eq(guid)).unique()

    /**
     * The id is null, so insert assigns the row id. The status is stored as the cause's code.
     */
    override fun addCall(conversation: DbConversation, contact: DbContact, status: CsgDisconnectCause, timestamp: Date, incoming: Boolean, markAsRead: Boolean): DbCall =
        DbCall(null, conversation.id, timestamp, incoming, markAsRead, null, null, status.code).also { callDao.insert(it) }
}
