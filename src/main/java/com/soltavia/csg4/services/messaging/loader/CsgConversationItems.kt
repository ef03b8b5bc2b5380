package com.soltavia.csg4.services.messaging.loader

import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbAttachmentDao
import com.prireto.sc3.storage.dao.DbCallDao
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchangeDao
import com.prireto.sc3.storage.dao.DbMessageDao

/**
 * Every stored item of a conversation (texts, attachments, key exchanges, calls), newest first.
 */
internal fun DaoSession.conversationItems(conversationId: Long): List<DbConversationItem> =
    (dbMessageDao.queryBuilder().where(DbMessageDao.Properties.ConversationId.eq(conversationId)).list() +
        dbAttachmentDao.queryBuilder().where(DbAttachmentDao.Properties.ConversationId.eq(conversationId)).list() +
        dbKeyExchangeDao.queryBuilder().where(DbKeyExchangeDao.Properties.ConversationId.eq(conversationId)).list() +
        dbCallDao.queryBuilder().where(DbCallDao.Properties.ConversationId.eq(conversationId)).list())
        .sortedByDescending { it.timestamp }
