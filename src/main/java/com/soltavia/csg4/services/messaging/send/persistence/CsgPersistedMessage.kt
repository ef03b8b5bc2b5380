package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.api.CsgSendController
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The stored item a send request is about (a text, attachment or key exchange).
 */
class CsgPersistedMessage(val conversationItem: DbConversationItem) : KoinComponent {
    private val sendController: CsgSendController by inject()

    fun conversationId(): Long = conversationItem.conversationId

    /**
     * The id the send controller tracks the item's job by.
     */
    fun jobId(): String = (conversationItem as DbMessageApiItem).requestId

    fun markFailed() = sendController.updateItemStatus(conversationItem, DbMessageStatus.SENDFAILED)
}
