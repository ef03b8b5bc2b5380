package com.soltavia.csg4.services.messaging.loader

import com.prireto.sc3.storage.dao.DaoSession

/**
 * Every item of a conversation, newest first (the order of the message list), as id and read flag.
 */
class CsgMessageMinimalInfoLoader(private val session: DaoSession, private val conversationId: Long) {
    fun load(): List<CsgMessageMinimalInfo> =
        session.conversationItems(conversationId).map { CsgMessageMinimalInfo(it.id, it.read) }
}
