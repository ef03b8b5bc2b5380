package com.prireto.sc3.enums

/**
 * Which kind of traffic an archive copy holds; NONE for items that are not archived.
 */
enum class ArchiverMessageType {
    MESSAGE_OUTGOING, CALL_INCOMING, CALL_OUTGOING, NONE
}
