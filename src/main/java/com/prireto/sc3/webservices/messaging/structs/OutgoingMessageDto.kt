package com.prireto.sc3.webservices.messaging.structs

/**
 * A message for the server to deliver; content is base64.
 */
class OutgoingMessageDto(
    val recipient: String?,
    val type: Int,
    val mimeType: String?,
    val content: String?,
    val requestId: String,
    val senderNickname: String?,
    val options: Int,
    val extras: Map<String, String>?
)
