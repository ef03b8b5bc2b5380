/*
 * Declares the messaging operations: sending a request, paging a conversation's messages, finding
 * the last unread position, loading group members, and deleting or updating stored messages. It
 * also exposes a dispatcher for message item events. Only send suspends; the other calls return
 * their results directly.
 */
package com.soltavia.csg4.services.messaging

import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgGroupMemberData
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.send.request.CsgSendMessageRequest

interface CsgMessagingService {
    val eventDispatcher: CsgEventDispatcher<CsgMessageItemEvent, CsgMessagingEventDTO>
    fun getSecurityInfo(): CsgSecurityInfo?
    suspend fun send(request: CsgSendMessageRequest)
    /**
     * Offset and limit select one page of the conversation's messages.
     */
    fun loadMessages(conversationId: Long, offset: Int, limit: Int): List<CsgMessage>
    fun findLastUnreadIndex(conversationId: Long): Int?
    fun loadGroupMembers(groupUid: String): Map<String, CsgGroupMemberData?>
    fun deleteMessages(messages: List<CsgConversationItem>, conversationId: Long)
    fun updateMessages(conversationId: Long, messages: List<CsgMessage>)
}
