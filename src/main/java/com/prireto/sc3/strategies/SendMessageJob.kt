/*
 * Runs one send. The messaging API returns the server's guid or null. The job stops silently if it
 * was cancelled meanwhile. Otherwise it reports to the listener before it touches the stored item.
 */
package com.prireto.sc3.strategies

import com.prireto.sc3.conversations.requests.SendRequest
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.api.CsgJobFailureReason
import com.soltavia.csg4.api.vault.CsgJob
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl

/**
 * Posts one message to the message server. On success the listener is told and the item gets the
 * server's guid and status SENT; on failure the listener decides about a retry.
 */
open class SendMessageJob(private val request: SendRequest, private val listener: JobCompletionListener) : CsgJob() {

    override fun request(): SendRequest = request

    override suspend fun run() {
        val guid = CsgProvider.instance.messagingAPI().sendMessage(request)
        // Checked after the send returns, so a cancelled job reports nothing, even when the server
        // took the message.
        if (isCancelled()) return
        if (guid == null) {
            // With a connection, a null guid counts as SERVER_ERROR; without one, it counts as
            // BAD_CONNECTION.
            listener.handleJobFailure(this, if (CsgProvider.instance.connectionController().isConnected()) CsgJobFailureReason.SERVER_ERROR else CsgJobFailureReason.BAD_CONNECTION)
            return
        }
        listener.handleJobSuccess(this)
        // A request without an item is finished once the listener has been told.
        val item = request.item ?: return
        // Only these three kinds get the server's guid.
        when (item) {
            is DbMessage -> item.guid = guid
            is DbAttachment -> item.guid = guid
            is DbKeyExchange -> item.guid = guid
        }
        (item as DbMessageApiItem).updateStatus(DbMessageStatus.SENT)
        // Saved before the event is emitted, so anything that reads the store on that event sees
        // the guid and SENT.
        CsgProvider.instance.storageAgent().conversationItemRepository.update(item)
        (CsgProvider.instance.messagingService() as CsgMessagingServiceImpl).emitItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, item)
    }
}
