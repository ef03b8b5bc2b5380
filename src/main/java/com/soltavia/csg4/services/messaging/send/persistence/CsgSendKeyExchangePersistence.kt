/*
 * Stores a key exchange for sending: built from a type and a conversation id it makes a new item
 * to insert, and built from a stored DbKeyExchange it updates that item.
 */
package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType

class CsgSendKeyExchangePersistence private constructor(val dbKeyExchange: DbKeyExchange, isNew: Boolean) : CsgSendPersistence(dbKeyExchange, isNew) {
    constructor(dbKeyExchange: DbKeyExchange) : this(dbKeyExchange, false)
    constructor(type: DbKeyExchangeType, conversationId: Long) : this(CsgOutgoingItems.keyExchange(type, conversationId), true)
}
