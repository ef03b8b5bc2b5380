package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType

/**
 * Tells whether a picked file (display name, mime type) is sent as type().
 */
interface CsgTypeChecker {
    fun check(name: String, mimeType: String): Boolean
    fun type(): MessageType
}
