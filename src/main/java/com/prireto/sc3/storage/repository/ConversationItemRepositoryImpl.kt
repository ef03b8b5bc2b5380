package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentDao
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbCallDao
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeDao
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageDao
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

class ConversationItemRepositoryImpl(private val session: DaoSession) : ConversationItemRepository {

    @Synchronized
    override fun insert(item: DbConversationItem) {
        when (item) {
            is DbMessage -> session.dbMessageDao.insert(item)
            is DbAttachment -> session.dbAttachmentDao.insert(item)
            is DbKeyExchange -> session.dbKeyExchangeDao.insert(item)
            is DbCall -> session.dbCallDao.insert(item)
        }
    }

    @Synchronized
    override fun update(item: DbConversationItem) {
        when (item) {
            is DbMessage -> session.dbMessageDao.update(item)
            is DbAttachment -> session.dbAttachmentDao.update(item)
            is DbKeyExchange -> session.dbKeyExchangeDao.update(item)
            is DbCall -> session.dbCallDao.update(item)
        }
    }

    override fun findAttachment(id: Long): DbAttachment = session.dbAttachmentDao.load(id)

    override fun findMessageByGuid(guid: String): DbMessageApiItem? =
        session.dbMessageDao.queryBuilder().where(DbMessageDao.Properties.Guid.eq(guid)).limit(1).unique()
            ?: session.dbAttachmentDao.queryBuilder().where(DbAttachmentDao.Properties.Guid.eq(guid)).limit(1).unique()
            ?: session.dbKeyExchangeDao.queryBuilder().where(DbKeyExchangeDao.Properties.Guid.eq(guid)).limit(1).unique()

    override fun findByStatus(conversationId: Long, status: DbMessageStatus): List<DbMessageApiItem> =
        session.dbKeyExchangeDao.queryBuilder().where(DbKeyExchangeDao.Properties.ConversationId.eq(conversationId),
            DbKeyExchangeDao.Properties.MessageStatus.eq(status.ordinal)).list() +
        session.dbMessageDao.queryBuilder().where(DbMessageDao.Properties.ConversationId.eq(conversationId),
            DbMessageDao.Properties.MessageStatus.eq(status.ordinal)).list() +
        session.dbAttachmentDao.queryBuilder().where(DbAttachmentDao.Properties.ConversationId.eq(conversationId),
            DbAttachmentDao.Properties.MessageStatus.eq(status.ordinal)).list()

    override fun findByTimestamp(timestamp: Date, type: DbConversationItemType): DbConversationItem? = when (type) {
        DbConversationItemType.MESSAGE -> session.dbMessageDao.queryBuilder().where(DbMessageDao.Properties.Timestamp.eq(timestamp)).limit(1).unique()
        DbConversationItemType.ATTACHMENT -> session.dbAttachmentDao.queryBuilder().where(DbAttachmentDao.Properties.Timestamp.eq(timestamp)).limit(1).unique()
        DbConversationItemType.CALL -> session.dbCallDao.queryBuilder().where(DbCallDao.Properties.Timestamp.eq(timestamp)).limit(1).unique()
        DbConversationItemType.KEY_EXCHANGE -> session.dbKeyExchangeDao.queryBuilder().where(DbKeyExchangeDao.Properties.Timestamp.eq(timestamp)).limit(1).unique()
    }

    override fun countUnread(conversationId: Long): Int =
        (session.dbMessageDao.queryBuilder().where(DbMessageDao.Properties.ConversationId.eq(conversationId), DbMessageDao.Properties.Read.eq(false)).count() +
            session.dbAttachmentDao.queryBuilder().where(DbAttachmentDao.Properties.ConversationId.eq(conversationId), DbAttachmentDao.Properties.Read.eq(false)).count() +
            session.dbCallDao.queryBuilder().where(DbCallDao.Properties.ConversationId.eq(conversationId), DbCallDao.Properties.Read.eq(false)).count()).toInt()
}
