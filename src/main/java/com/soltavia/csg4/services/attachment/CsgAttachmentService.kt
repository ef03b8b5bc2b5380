/*
 * Contract for encrypting, decrypting, looking up, listing and deleting attachments. The encrypt
 * and decrypt methods return null when they produce nothing, and CsgAttachmentExportCommand treats
 * a null from decryptFile as a failure.
 */
package com.soltavia.csg4.services.attachment

import com.prireto.sc3.storage.dao.DbAttachment
import java.io.File
import java.io.InputStream

interface CsgAttachmentService {
    fun encryptFile(originalPath: String): CsgAttachmentDataResult?
    fun encryptStream(content: InputStream): CsgAttachmentDataResult?
    fun decryptFile(path: String, keyMaterial: ByteArray): ByteArray?
    fun toAttachment(attachment: DbAttachment): CsgAttachment
    fun getAttachment(id: Long): CsgAttachment
    fun getDecryptedFile(path: String, keyMaterial: ByteArray): File?
    fun deleteAttachment(attachment: CsgAttachment)
    fun listGalleryAttachments(conversationId: Long?): List<CsgAttachment>
    fun autoDownloadIfAllowed(attachment: DbAttachment)
    fun isVoiceNote(filename: String?): Boolean
}
