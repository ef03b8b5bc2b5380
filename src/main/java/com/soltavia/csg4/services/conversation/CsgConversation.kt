package com.soltavia.csg4.services.conversation

/**
 * A conversation with one contact or group, as the screens see it.
 */
class CsgConversation(val id: Long, val contactId: Long, val unreadCount: Int)
