/*
 * Wraps an attachment as a message. The id, type and direction come from the attachment, while the
 * timestamp, read flag and send status come from the item row.
 */
package com.soltavia.csg4.services.messaging.dto

import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.services.attachment.CsgAttachment

/**
 * A message carrying an attachment; its type is the attachment's.
 */
open class CsgAttachmentMessage(
    timestamp: Long,
    read: Boolean,
    private val status: DbMessageStatus,
    val attachment: CsgAttachment
) : CsgMessage(attachment.id, timestamp, attachment.attachmentType, attachment.incoming, read) {
    fun isIncoming(): Boolean = incoming
    fun attachmentStatus(): DbAttachmentStatus = attachment.status
    fun messageStatus(): DbMessageStatus = status
}
