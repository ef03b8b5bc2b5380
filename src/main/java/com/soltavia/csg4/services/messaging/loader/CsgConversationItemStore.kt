/*
 * Extension functions on the DAO session for conversation items, which are spread over four
 * tables: texts, attachments, key exchanges and calls. Insertion picks the DAO by the item's
 * runtime class. The two queries each run one query per table and join the results in table order.
 * The status is matched by the enum's ordinal, so the stored column depends on the enum's order.
 * The unread count sums the counts of three tables and leaves key exchanges out, so 2 unread
 * texts, 1 unread attachment and 0 unread calls give 3.
 */
package com.soltavia.csg4.services.messaging.loader

import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentDao
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbCallDao
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeDao
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageDao
import com.prireto.sc3.storage.dao.DbMessageStatus

/**
 * Stores a new conversation item in the table of its kind.
 */
fun DaoSession.insertItem(item: DbConversationItem) {
    // Items of any other class match no branch and are not inserted.
    when (item) {
        is DbMessage -> dbMessageDao.insert(item)
        is DbAttachment -> dbAttachmentDao.insert(item)
        is DbKeyExchange -> dbKeyExchangeDao.insert(item)
        is DbCall -> dbCallDao.insert(item)
    }
}

/**
 * A conversation's sent items in the given status: key exchanges first, then texts, then
 * attachments.
 */
fun DaoSession.itemsInStatus(conversationId: Long, status: DbMessageStatus): List<DbMessageApiItem> =
    dbKeyExchangeDao.queryBuilder().where(DbKeyExchangeDao.Properties.ConversationId.eq(conversationId),
        DbKeyExchangeDao.Properties.MessageStatus.eq(status.ordinal)).list() +
        dbMessageDao.queryBuilder().where(DbMessageDao.Properties.ConversationId.eq(conversationId),
            DbMessageDao.Properties.MessageStatus.eq(status.ordinal)).list() +
        dbAttachmentDao.queryBuilder().where(DbAttachmentDao.Properties.ConversationId.eq(conversationId),
            DbAttachmentDao.Properties.MessageStatus.eq(status.ordinal)).list()

/**
 * How many texts, attachments and calls of a conversation are unread.
 */
fun DaoSession.unreadCount(conversationId: Long): Int =
    (dbMessageDao.queryBuilder().where(DbMessageDao.Properties.ConversationId.eq(conversationId), DbMessageDao.Properties.Read.eq(false)).count() +
        dbAttachmentDao.queryBuilder().where(DbAttachmentDao.Properties.ConversationId.eq(conversationId), DbAttachmentDao.Properties.Read.eq(false)).count() +
        dbCallDao.queryBuilder().where(DbCallDao.Properties.ConversationId.eq(conversationId), DbCallDao.Properties.Read.eq(false)).count()).toInt()
