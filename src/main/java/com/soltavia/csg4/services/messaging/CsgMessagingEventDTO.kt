package com.soltavia.csg4.services.messaging

/**
 * The ids of the conversation items an event is about, and their conversation.
 */
class CsgMessagingEventDTO(val ids: List<Long>, val conversationId: Long)
