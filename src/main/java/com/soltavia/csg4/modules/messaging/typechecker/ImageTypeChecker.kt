/*
 * Classifies any file whose mime type starts with "image/" as IMAGE; the name is ignored.
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType

class ImageTypeChecker : CsgTypeChecker {
    override fun check(name: String, mimeType: String) = mimeType.startsWith("image/")
    override fun type() = MessageType.IMAGE
}
