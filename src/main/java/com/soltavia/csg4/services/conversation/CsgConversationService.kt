package com.soltavia.csg4.services.conversation

import com.prireto.sc3.storage.dao.DbConversation

interface CsgConversationService {
    /**
     * The conversation with the contact of contactId, created when there is none yet.
     */
    fun getConversation(contactId: Long): CsgConversation
    fun updateUnreadCount(conversation: DbConversation)
    fun loadConversations(): List<CsgConversation>
}
