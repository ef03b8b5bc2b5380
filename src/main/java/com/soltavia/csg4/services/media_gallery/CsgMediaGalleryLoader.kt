/*
 * Reads attachment rows through the DAO session, for one conversation or for all, newest first. It
 * converts each row with the attachment service and keeps only images and videos.
 */
package com.soltavia.csg4.services.media_gallery

import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbAttachmentDao
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The pictures and videos of a conversation (of all conversations when conversationId is null),
 * newest first.
 */
class CsgMediaGalleryLoader(private val session: DaoSession, private val conversationId: Long?) : KoinComponent {
    private val attachmentService: CsgAttachmentService by inject()

    fun load(): List<CsgAttachment> {
        val query = session.dbAttachmentDao.queryBuilder()
        // A null conversationId adds no condition, so rows of every conversation are read.
        conversationId?.let { query.where(DbAttachmentDao.Properties.ConversationId.eq(it)) }
        // The filter runs in memory after conversion, since the type comes from the converted
        // attachment, and it keeps the newest-first order.
        return query.orderDesc(DbAttachmentDao.Properties.Timestamp).list()
            .map { attachmentService.toAttachment(it) }
            .filter { it.attachmentType == MessageType.IMAGE || it.attachmentType == MessageType.VIDEO }
    }
}
