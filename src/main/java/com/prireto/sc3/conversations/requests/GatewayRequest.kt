package com.prireto.sc3.conversations.requests

import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbMessageApiItem

/**
 * Something to send to a contact through the message server: the stored item (if any), its type
 * code (ITEM_TYPE_*), its content and mime type.
 */
abstract class GatewayRequest(val contact: DbContact, val item: DbConversationItem?) {

    /**
     * The send controller tracks the job by this id: the stored item's request id.
     */
    open val requestId: String? get() = (item as? DbMessageApiItem)?.requestId

    var extras: Map<String, String>? = null

    var options: Int = 0

    var archiverMessageType: ArchiverMessageType = ArchiverMessageType.NONE

    abstract fun itemType(): Int

    abstract fun content(): ByteArray?

    abstract fun mimeType(): String

    companion object {
        const val ITEM_TYPE_KEY_UP = 1
        const val ITEM_TYPE_KEY_DOWN = 2
        const val ITEM_TYPE_TEXT = 3
        const val ITEM_TYPE_FILE = 4
        const val ITEM_TYPE_CCI = 5
    }
}
