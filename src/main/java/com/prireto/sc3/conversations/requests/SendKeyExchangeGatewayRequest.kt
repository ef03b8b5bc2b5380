package com.prireto.sc3.conversations.requests

import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.soltavia.csg4.services.CsgProvider

/**
 * A key up or key down for the contact; its content is the local user's public identity key.
 */
class SendKeyExchangeGatewayRequest(contact: DbContact, private val keyExchange: DbKeyExchange) : GatewayRequest(contact, keyExchange) {

    override fun itemType() =
        if (keyExchange.enumKeyType == DbKeyExchangeType.KEY_UP) ITEM_TYPE_KEY_UP else ITEM_TYPE_KEY_DOWN

    override fun content(): ByteArray = CsgProvider.instance.userCryptoDetails().publicKey

    override fun mimeType() =
        if (keyExchange.enumKeyType == DbKeyExchangeType.KEY_UP) MessagingAPI.MimeType.KEY_UP else MessagingAPI.MimeType.KEY_DOWN
}
