package com.prireto.sc3.conversations.requests

import com.prireto.sc3.storage.dao.DbAttachment
import com.soltavia.csg4.services.CsgProvider

/**
 * A file for the vault: the attachment's encrypted file is uploaded, then its reference is sent
 * to the recipient as the content.
 */
class SendAttachmentRequest(val attachment: DbAttachment) : SendRequest() {
    init {
        type = GatewayRequest.ITEM_TYPE_FILE
        itemId = attachment.id
        requestId = attachment.requestId
        mimeType = attachment.mimeType
        item = attachment
        recipient = CsgProvider.instance.storageAgent().let { storage ->
            storage.contactRepository.findById(storage.conversationDao.load(attachment.conversationId).contactId)?.uid
        }
    }
}
