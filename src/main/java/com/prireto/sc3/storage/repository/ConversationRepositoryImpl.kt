package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationDao
import java.util.Date

class ConversationRepositoryImpl(private val dao: DbConversationDao) : ConversationRepository {

    @Synchronized
    override fun findByContactId(contactId: Long): DbConversation =
        dao.queryBuilder().where(DbConversationDao.Properties.ContactId.eq(contactId)).unique()
            ?: DbConversation(null, contactId, 0, Date()).also { dao.insert(it) }
}
