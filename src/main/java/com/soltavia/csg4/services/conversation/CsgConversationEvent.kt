/*
 * Events that conversation listeners can subscribe to.
 */
package com.soltavia.csg4.services.conversation

enum class CsgConversationEvent {
    CONV_UPDATED
}
