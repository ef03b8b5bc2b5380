package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.dao.DbMessage
import com.soltavia.csg4.services.archiver.Archiver
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * A copy of a text item in the archive conversation, marked with the kind of traffic it archives.
 */
class CsgArchiveTextMessagePersistence(item: DbMessage, val messageType: ArchiverMessageType) :
    CsgSendPersistence(CsgOutgoingItems.copy(item, ArchiveConversation.id()), true)

internal object ArchiveConversation : KoinComponent {
    fun id(): Long = get<Archiver>().selectedConversationId()!!
}
