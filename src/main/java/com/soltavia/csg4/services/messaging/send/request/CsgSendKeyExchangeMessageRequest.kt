/*
 * Sends a key exchange: the given type is written onto the persisted item, and the gateway request
 * carries that item.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.prireto.sc3.conversations.requests.SendKeyExchangeGatewayRequest
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendKeyExchangePersistence

class CsgSendKeyExchangeMessageRequest(type: DbKeyExchangeType, private val keyPersistence: CsgSendKeyExchangePersistence) :
    CsgSendMessageRequest(keyPersistence) {

    /**
     * Sets keyType on the persistence's own object, so the later insert or update in prepare()
     * stores this type.
     */
    val keyExchange: DbKeyExchange = keyPersistence.dbKeyExchange.also { it.keyType = type.ordinal }

    /**
     * Key exchanges are never copied to the archive.
     */
    override fun shouldArchive() = false

    override fun createGatewayRequest(contact: DbContact) = SendKeyExchangeGatewayRequest(contact, keyExchange)
}
