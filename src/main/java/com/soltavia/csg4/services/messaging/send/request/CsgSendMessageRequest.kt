/*
 * Runs one send. prepare() persists the item and emits a created or an updated event, chosen by
 * what persist() returned. It then loads the conversation and its contact and passes the
 * subclass's gateway request to the send controller. shouldArchive() defaults to the archiver's
 * setting.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbContact
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendPersistence
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Sending one item: prepare() stores it, tells the screens and hands it to the send controller.
 */
abstract class CsgSendMessageRequest(val persistence: CsgSendPersistence) : KoinComponent {
    private val sendController: CsgSendController by inject()
    private val messagingService: CsgMessagingService by inject()
    private val storageAgent: StorageAgent by inject()
    private val archiver: Archiver by inject()

    fun prepare() {
        // Must come first, so the event and the gateway request carry the stored item.
        val created = persistence.persist()
        val item = persistence.message.conversationItem
        (messagingService as CsgMessagingServiceImpl).emitItemEvent(
            if (created) CsgMessageItemEvent.MESSAGE_ITEM_CREATED else CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, item)
        // The conversation id comes from the item, so a forwarded or archived copy goes to its new
        // conversation's contact.
        val conversation = storageAgent.conversationDao.load(persistence.message.conversationId())
        // A conversation without a contact throws after the item is already stored and announced;
        // nothing is sent then.
        val contact = storageAgent.contactRepository.findById(conversation.contactId)
            ?: throw IllegalStateException("No contact for conversation ${conversation.id}")
        sendController.sendGatewayRequest(createGatewayRequest(contact))
    }

    /**
     * Whether a copy goes to the archive conversation.
     */
    open fun shouldArchive(): Boolean = archiver.isEnabled()

    /**
     * Each item kind picks its gateway request type for the contact.
     */
    protected abstract fun createGatewayRequest(contact: DbContact): GatewayRequest
}
