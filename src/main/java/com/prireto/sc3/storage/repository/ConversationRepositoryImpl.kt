package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationDao
import java.util.Date

class ConversationRepositoryImpl(private val dao: DbConversationDao) : ConversationRepository {

    @Synchronized
    override fun findByContactId(contactId: Long): DbConversation =
        dao.queryBuilder().where(DbConversationDao.Properties.ContactId.eq(contactId)).unique()
            ?: DbConversation(null, contactId, 0, Date()).also { dao.insert(it) }

    /**
     * Empties every conversation: its messages and attachments go, calls stay (they have their own
     * clearing), unread counts return to 0. True once done.
     */
    @Synchronized
    fun deleteAllConversations(): Boolean {
        val session = dao.session as DaoSession
        session.runInTx {
            session.dbMessageDao.deleteAll()
            session.dbAttachmentDao.deleteAll()
            dao.updateInTx(dao.loadAll().onEach { it.unreadCount = 0 })
        }
        return true
    }
}
