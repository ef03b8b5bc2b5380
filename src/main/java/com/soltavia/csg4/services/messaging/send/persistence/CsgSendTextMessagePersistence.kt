/*
 * Stores a text for sending: built from text and a conversation id it inserts a new DbMessage, and
 * built from a stored DbMessage it updates it.
 */
package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.storage.dao.DbMessage

class CsgSendTextMessagePersistence private constructor(val dbMessage: DbMessage, isNew: Boolean) : CsgSendPersistence(dbMessage, isNew) {
    constructor(dbMessage: DbMessage) : this(dbMessage, false)
    constructor(text: String, conversationId: Long) : this(CsgOutgoingItems.text(text, conversationId), true)
}
