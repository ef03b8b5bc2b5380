/*
 * Stores an attachment for sending, in one of two forms. Built from a picked uri, it makes a new
 * DbAttachment, and persist() first encrypts the uri's content and fills the file fields, then
 * inserts the item. Built from a stored attachment, persist() only updates it. isVoiceNote()
 * checks the uri's display name when there is a uri, and the stored filename otherwise.
 */
package com.soltavia.csg4.services.messaging.send.persistence

import android.net.Uri
import com.prireto.sc3.storage.dao.DbAttachment
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.attachment.CsgFileOperations
import org.koin.core.inject
import java.io.File

/**
 * An attachment to send: a picked uri is encrypted into the app's files when persisted.
 */
class CsgSendAttachmentPersistence private constructor(
    val dbAttachment: DbAttachment,
    private val uri: Uri?,
    isNew: Boolean
) : CsgSendPersistence(dbAttachment, isNew) {

    private val fileOperations: CsgFileOperations by inject()
    private val attachmentService: CsgAttachmentService by inject()

    constructor(dbAttachment: DbAttachment) : this(dbAttachment, null, false)

    constructor(uri: Uri, conversationId: Long, quality: Float?) :
        this(CsgOutgoingItems.attachment(conversationId, quality), uri, true)

    /**
     * Voice notes are recorded as <name>_vn.m4a.
     */
    fun isVoiceNote(): Boolean =
        attachmentService.isVoiceNote(uri?.let { fileOperations.getDisplayName(it) } ?: dbAttachment.filename)

    override fun persist(): Boolean {
        // Only the uri-built form encrypts; a resend keeps the stored path and key material. A
        // failed encryption throws before anything is stored.
        uri?.let { source ->
            val result = fileOperations.openInputStream(source).use { attachmentService.encryptStream(it) }
                ?: throw IllegalStateException("Cannot encrypt $source")
            dbAttachment.path = result.path
            dbAttachment.keyMaterial = result.keyMaterial
            dbAttachment.filename = fileOperations.getDisplayName(source)
            dbAttachment.mimeType = fileOperations.getMimeType(source)
            // The size is read from the file at the encrypted result's path, not from the source
            // uri.
            dbAttachment.fileSize = File(result.path).length()
        }
        // The insert runs only after the fields above are set, so the stored row holds them.
        return super.persist()
    }
}
