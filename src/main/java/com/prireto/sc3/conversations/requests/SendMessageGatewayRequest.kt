package com.prireto.sc3.conversations.requests

import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbMessage

/**
 * A message whose content is encrypted for the contact and sent as is: a text (UTF-8), or a
 * group control request.
 */
open class SendMessageGatewayRequest(
    contact: DbContact,
    item: DbConversationItem?,
    private val content: ByteArray,
    private val mimeType: String
) : GatewayRequest(contact, item) {

    constructor(contact: DbContact, message: DbMessage) :
        this(contact, message, message.text.toByteArray(Charsets.UTF_8), MIME_TYPE_TEXT)

    override fun itemType() = ITEM_TYPE_TEXT

    override fun content(): ByteArray = content

    override fun mimeType() = mimeType

    companion object {
        const val MIME_TYPE_TEXT = "text/plain"
    }
}
