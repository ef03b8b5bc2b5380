package com.soltavia.csg4.services.messaging.send.request

import com.prireto.sc3.conversations.requests.SendAttachmentGatewayRequest
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbContact
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendAttachmentPersistence

/**
 * An attachment of one message type; the persistence encrypts and stores the file.
 */
abstract class CsgSendAttachmentMessageRequest(
    private val attachmentPersistence: CsgSendAttachmentPersistence,
    messageType: MessageType
) : CsgSendMessageRequest(attachmentPersistence) {
    init {
        attachmentPersistence.dbAttachment.messageType = messageType
    }

    override fun createGatewayRequest(contact: DbContact) = SendAttachmentGatewayRequest(contact, attachmentPersistence.dbAttachment)
}

class CsgSendImageMessageRequest(val quality: Float, persistence: CsgSendAttachmentPersistence) :
    CsgSendAttachmentMessageRequest(persistence, MessageType.IMAGE)

class CsgSendVideoMessageRequest(persistence: CsgSendAttachmentPersistence) :
    CsgSendAttachmentMessageRequest(persistence, MessageType.VIDEO)

/**
 * Voice notes (file name ending in _vn.m4a) and other audio.
 */
class CsgSendAudioMessageRequest(persistence: CsgSendAttachmentPersistence) :
    CsgSendAttachmentMessageRequest(persistence, if (persistence.isVoiceNote()) MessageType.VOICE_NOTE else MessageType.AUDIO)

class CsgSendFileMessageRequest(persistence: CsgSendAttachmentPersistence) :
    CsgSendAttachmentMessageRequest(persistence, MessageType.GENERIC_FILE)
