/*
 * Sends a text: the gateway request carries the persistence's DbMessage, the same object prepare()
 * has just inserted or updated.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.prireto.sc3.conversations.requests.SendMessageGatewayRequest
import com.prireto.sc3.storage.dao.DbContact
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendTextMessagePersistence

open class CsgSendTextMessageRequest(private val textPersistence: CsgSendTextMessagePersistence) : CsgSendMessageRequest(textPersistence) {
    override fun createGatewayRequest(contact: DbContact) = SendMessageGatewayRequest(contact, textPersistence.dbMessage)
}
