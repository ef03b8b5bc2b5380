package com.prireto.sc3.conversations.requests

import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbContact

/**
 * A file; its content goes to the vault, so the request itself carries none.
 */
class SendAttachmentGatewayRequest(contact: DbContact, attachment: DbAttachment) : GatewayRequest(contact, attachment) {
    private val mimeType: String = attachment.mimeType ?: "application/octet-stream"

    override fun itemType() = ITEM_TYPE_FILE

    override fun content(): ByteArray? = null

    override fun mimeType() = mimeType
}
