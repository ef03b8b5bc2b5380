package com.prireto.sc3.conversations.requests

import com.google.gson.Gson
import com.prireto.sc3.storage.dao.DbContact
import java.util.UUID

/**
 * A group control request (any object gson writes as JSON) to a group or its control user; it
 * has no stored item, so it carries its own request id.
 */
class SendCciGatewayRequest(contact: DbContact, gson: Gson, request: Any) :
    SendMessageGatewayRequest(contact, null, gson.toJson(request).toByteArray(Charsets.UTF_8), MIME_TYPE_CCI) {

    override val requestId: String = UUID.randomUUID().toString()

    companion object {
        const val MIME_TYPE_CCI = "application/cci+json"
    }
}
