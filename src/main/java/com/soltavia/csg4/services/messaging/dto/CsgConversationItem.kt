package com.soltavia.csg4.services.messaging.dto

/**
 * One row of a conversation as the messaging screen shows it.
 */
abstract class CsgConversationItem(val id: Long, private val timestamp: Long) {
    fun timestamp(): Long = timestamp
}
