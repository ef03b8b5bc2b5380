package com.soltavia.csg4.services.messaging.send.request

import com.prireto.sc3.conversations.requests.SendAttachmentGatewayRequest
import com.prireto.sc3.storage.dao.DbContact
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendAttachmentPersistence

/**
 * An attachment; the persistence encrypts and stores the file. Its message type follows from its
 * name and mime type.
 */
abstract class CsgSendAttachmentMessageRequest(
    private val attachmentPersistence: CsgSendAttachmentPersistence
) : CsgSendMessageRequest(attachmentPersistence) {
    override fun createGatewayRequest(contact: DbContact) = SendAttachmentGatewayRequest(contact, attachmentPersistence.dbAttachment)
}

class CsgSendImageMessageRequest(val quality: Float, persistence: CsgSendAttachmentPersistence) :
    CsgSendAttachmentMessageRequest(persistence)

class CsgSendVideoMessageRequest(persistence: CsgSendAttachmentPersistence) : CsgSendAttachmentMessageRequest(persistence)

/**
 * Voice notes and other audio.
 */
class CsgSendAudioMessageRequest(persistence: CsgSendAttachmentPersistence) : CsgSendAttachmentMessageRequest(persistence)

class CsgSendFileMessageRequest(persistence: CsgSendAttachmentPersistence) : CsgSendAttachmentMessageRequest(persistence)
