package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DbConversation

/**
 * The conversations of the account, one per contact.
 */
interface ConversationRepository {
    /** The conversation with the contact [contactId], made when there is none yet. */
    fun findByContactId(contactId: Long): DbConversation
}
