/*
 * Kinds of message; isAttachment is false only for TEXT, KEY_EXCHANGE and CALL_RECORD.
 */
package com.prireto.sc3.modules.messaging

enum class MessageType {
    TEXT, IMAGE, VIDEO, VOICE_NOTE, AUDIO, GENERIC_FILE, KEY_EXCHANGE, CALL_RECORD;

    fun isAttachment(): Boolean = this == IMAGE || this == VIDEO || this == VOICE_NOTE || this == AUDIO || this == GENERIC_FILE
}
