package com.prireto.sc3.webservices.messaging.structs

import com.google.gson.annotations.SerializedName
import com.prireto.sc3.sstack.SStack

/**
 * A notification the signalling switch forwards from the message server: a new message, or a new
 * status (payload guid and status) of a sent one.
 */
class MessageNotification(
    @SerializedName("type") private val typeValue: String,
    val payload: Payload
) {
    val type: SStack.NotificationType get() = SStack.NotificationType.fromValue(typeValue)

    class Payload(val guid: String, val status: String)
}
