/*
 * Classifies any file whose mime type starts with "audio/" as AUDIO; the name is ignored.
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType

class AudioTypeChecker : CsgTypeChecker {
    override fun check(name: String, mimeType: String) = mimeType.startsWith("audio/")
    override fun type() = MessageType.AUDIO
}
