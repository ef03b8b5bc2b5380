package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.storage.dao.DbMessageApiItem

/**
 * A copy of a stored text or attachment item in another conversation.
 */
class CsgForwardMessagePersistence(itemToForward: DbMessageApiItem, conversationId: Long) :
    CsgSendPersistence(CsgOutgoingItems.copy(itemToForward, conversationId), true)
