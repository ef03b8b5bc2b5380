/*
 * Classifies any file whose mime type starts with "video/" as VIDEO; the name is ignored.
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType

class VideoTypeChecker : CsgTypeChecker {
    override fun check(name: String, mimeType: String) = mimeType.startsWith("video/")
    override fun type() = MessageType.VIDEO
}
