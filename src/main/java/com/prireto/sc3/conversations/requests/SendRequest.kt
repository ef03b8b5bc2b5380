package com.prireto.sc3.conversations.requests

import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.dao.DbConversationItem

/**
 * What the message server is sent for one item: recipient uid, type code (GatewayRequest
 * ITEM_TYPE_*), mime type and the encrypted content.
 */
open class SendRequest {
    var recipient: String? = null
    var type: Int = 0
    var itemId: Long = -1L
    var requestId: String = ""
    var mimeType: String? = null
    var content: ByteArray? = null
    var item: DbConversationItem? = null
    var extras: Map<String, String>? = null
    var options: Int = 0
    var archiverMessageType: ArchiverMessageType = ArchiverMessageType.NONE
    var senderNickname: String? = null

    fun requestType(): Int = type
}
