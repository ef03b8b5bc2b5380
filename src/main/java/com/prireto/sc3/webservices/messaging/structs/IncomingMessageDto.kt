package com.prireto.sc3.webservices.messaging.structs

/**
 * A message the server holds for the local user, as its list of all messages returns it; content
 * is base64.
 */
class IncomingMessageDto(
    val guid: String,
    val sender: String,
    val type: Int,
    val mimeType: String?,
    val content: String?,
    val timestamp: Long,
    val senderNickname: String? = null
)
