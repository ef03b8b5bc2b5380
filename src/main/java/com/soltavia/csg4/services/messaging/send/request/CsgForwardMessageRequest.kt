/*
 * Sends a stored text or attachment that its persistence has copied into a new item. The gateway
 * request type follows the class of that item, and any other item kind throws. The two archive
 * variants turn archiving off and set their persistence's message type on the gateway request.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendAttachmentGatewayRequest
import com.prireto.sc3.conversations.requests.SendMessageGatewayRequest
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbMessage
import com.soltavia.csg4.services.messaging.send.persistence.CsgArchiveAttachmentMessagePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgArchiveTextMessagePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendPersistence

/**
 * A stored text or attachment sent again as a new item, to another conversation (forward) or to
 * the archive conversation (archive).
 */
open class CsgForwardMessageRequest(persistence: CsgSendPersistence) : CsgSendMessageRequest(persistence) {
    /**
     * Reads the item from the persistence rather than from a typed field, so one class serves both
     * DbMessage and DbAttachment copies.
     */
    override fun createGatewayRequest(contact: DbContact): GatewayRequest =
        when (val item = persistence.message.conversationItem) {
            is DbMessage -> SendMessageGatewayRequest(contact, item)
            is DbAttachment -> SendAttachmentGatewayRequest(contact, item)
            else -> throw IllegalArgumentException("Cannot forward ${item.javaClass.simpleName}")
        }
}

class CsgArchiveTextMessageRequest(private val archivePersistence: CsgArchiveTextMessagePersistence) : CsgForwardMessageRequest(archivePersistence) {
    /**
     * Always false, whatever the archiver setting, so sending to the archive asks for no further
     * archive copy.
     */
    override fun shouldArchive() = false

    /**
     * The base request is built first, and archiverMessageType is then set on it from the archive
     * persistence.
     */
    override fun createGatewayRequest(contact: DbContact) =
        super.createGatewayRequest(contact).apply { archiverMessageType = archivePersistence.messageType }
}

class CsgArchiveAttachmentMessageRequest(private val archivePersistence: CsgArchiveAttachmentMessagePersistence) : CsgForwardMessageRequest(archivePersistence) {
    override fun shouldArchive() = false

    /**
     * Same as the text variant, with the message type taken from the attachment archive
     * persistence.
     */
    override fun createGatewayRequest(contact: DbContact) =
        super.createGatewayRequest(contact).apply { archiverMessageType = archivePersistence.messageType }
}
