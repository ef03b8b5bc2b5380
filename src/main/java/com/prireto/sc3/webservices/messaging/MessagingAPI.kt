package com.prireto.sc3.webservices.messaging

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.prireto.sc3.conversations.requests.SendRequest
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.logging.records.messaging.PutStatusRequestRecord
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDto
import com.prireto.sc3.webservices.messaging.structs.OutgoingMessageDto
import com.soltavia.csg4.api.base.CsgApiPoster
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.services.CsgProvider

/**
 * The message server ({api}message/v3/): sends messages, lists the ones waiting for the local
 * user and reports what became of them.
 */
class MessagingAPI {

    enum class Status { RECEIVED, READ }

    object MimeType {
        const val KEY_UP = "application/x-key-up"
        const val KEY_DOWN = "application/x-key-down"
    }

    private val gson = Gson()

    private val urls get() = CsgProvider.instance.urlProvider.messaging

    /**
     * Returns the guid the server gave the message, or null when it was not accepted.
     */
    suspend fun sendMessage(request: SendRequest): String? {
        val body = OutgoingMessageDto(
            request.recipient, request.type, request.mimeType,
            request.content?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            request.requestId, request.senderNickname, request.options, request.extras
        )
        val response = CsgApiPoster.post(CsgHttpMethod.POST, urls.messagingBaseUrl, emptyMap(), gson.toJson(body)) ?: return null
        return try {
            gson.fromJson(response, JsonObject::class.java).get("guid")?.asString
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Invalid send response", e)
            null
        }
    }

    /**
     * The messages waiting for the local user, oldest first; null when the server cannot be read.
     */
    suspend fun getAllMessages(): List<IncomingMessageDto>? {
        val response = CsgApiPoster.post(CsgHttpMethod.GET, urls.allUrl, emptyMap(), "") ?: return null
        return try {
            gson.fromJson(response, Array<IncomingMessageDto>::class.java).toList()
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Invalid message list", e)
            null
        }
    }

    /**
     * Tells the server (and through it the sender) that a message was received or read.
     */
    suspend fun putStatus(guid: String, status: Status): Boolean {
        Logger.log(PutStatusRequestRecord(guid, status))
        val body = JsonObject().apply {
            addProperty("guid", guid)
            addProperty("status", status.name)
        }
        return CsgApiPoster.post(CsgHttpMethod.PUT, urls.statusUrl, emptyMap(), body.toString()) != null
    }
}
