package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.dao.DbAttachment

/**
 * A copy of an attachment item in the archive conversation.
 */
class CsgArchiveAttachmentMessagePersistence(item: DbAttachment, val messageType: ArchiverMessageType) :
    CsgSendPersistence(CsgOutgoingItems.copy(item, ArchiveConversation.id()), true)
