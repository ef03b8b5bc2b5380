/*
 * A plain mutable holder whose fields all have defaults. Until values are copied in, it has id 0,
 * an empty mimeType, imageQuality 1.0, status SERVER and type GENERIC_FILE, and the nullable
 * fields are null.
 */
package com.soltavia.csg4.services.attachment

import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachmentStatus

/**
 * An attachment as the screens and operations see it; filled from a DbAttachment by
 * AttachmentServiceImpl.toAttachment.
 */
class CsgAttachment {
    var id: Long = 0
    var guid: String? = null
    var incoming: Boolean = false
    var path: String? = null
    var mimeType: String = ""
    var filename: String? = null
    var keyMaterial: ByteArray? = null
    var thumbnail: ByteArray? = null
    var uri: String? = null
    var fileSize: Long? = null
    var authToken: String? = null
    var imageQuality: Float = 1.0f
    var voiceNoteDuration: Long? = null
    var status: DbAttachmentStatus = DbAttachmentStatus.SERVER
    var attachmentType: MessageType = MessageType.GENERIC_FILE
}
