/*
 * Gives screens the conversations read from the storage agent's database, each as a
 * CsgConversation holding its id, contact id and unread count. Two dispatchers let callers listen
 * for conversation updates and for conversation item events. This service itself dispatches only
 * CONV_UPDATED, from updateUnreadCount, while item events go out when callers pass them to
 * dispatchEvent. The repository is fetched from the storage agent on each access rather than kept
 * in a field.
 */
package com.soltavia.csg4.services.conversation

import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.repository.ConversationRepository
import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.loader.unreadCount
import org.koin.core.KoinComponent
import org.koin.core.inject

class ConversationServiceImpl : CsgConversationService, KoinComponent {

    private val storageAgent: StorageAgent by inject()

    val conversationRepository: ConversationRepository get() = storageAgent.conversationRepository

    private val conversationEventDispatcher = CsgEventDispatcher<CsgConversationEvent, CsgConversation>()

    private val itemEventDispatcher = CsgEventDispatcher<CsgMessageItemEvent, DbConversationItem>()

    override fun getConversation(contactId: Long): CsgConversation =
        toConversation(conversationRepository.findByContactId(contactId))

    fun findConversation(conversationId: Long): CsgConversation? =
        storageAgent.conversationDao.load(conversationId)?.let { toConversation(it) }

    override fun loadConversations(): List<CsgConversation> =
        storageAgent.conversationDao.loadAll().map { toConversation(it) }

    /**
     * Counts the conversation's unread items, stores the count and tells the CONV_UPDATED
     * listeners.
     */
    override fun updateUnreadCount(conversation: DbConversation) {
        // The count is recomputed from the unread texts, attachments and calls rather than
        // adjusted, so 2 unread texts and 1 unread call store 3.
        conversation.unreadCount = storageAgent.daoSession.unreadCount(conversation.id)
        storageAgent.conversationDao.update(conversation)
        // Listeners get a fresh snapshot built after the update, so they see the new count.
        conversationEventDispatcher.dispatch(CsgConversationEvent.CONV_UPDATED, toConversation(conversation))
    }

    fun addListener(event: CsgConversationEvent, listener: (CsgConversation) -> Unit) =
        conversationEventDispatcher.addListener(event, listener)

    fun removeListener(event: CsgConversationEvent, listener: (CsgConversation) -> Unit) =
        conversationEventDispatcher.removeListener(event, listener)

    fun addItemListener(event: CsgMessageItemEvent, listener: (DbConversationItem) -> Unit) =
        itemEventDispatcher.addListener(event, listener)

    fun dispatchEvent(event: CsgMessageItemEvent, item: DbConversationItem) =
        itemEventDispatcher.dispatch(event, item)

    private fun toConversation(conversation: DbConversation) =
        CsgConversation(conversation.id, conversation.contactId, conversation.unreadCount)
}
