package com.soltavia.csg4.services.attachment

import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachment
import com.soltavia.csg4.modules.messaging.typechecker.AudioTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.ImageTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.VideoTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.VoiceNoteTypeChecker

/**
 * The message type of a file: the first checker matching its name and mime type, in the order
 * images, videos, voice notes, audio; anything else is a generic file.
 */
fun messageTypeOf(name: String?, mimeType: String?): MessageType =
    listOf(ImageTypeChecker(), VideoTypeChecker(), VoiceNoteTypeChecker(), AudioTypeChecker())
        .firstOrNull { it.check(name?.trim() ?: "", mimeType ?: "") }?.type() ?: MessageType.GENERIC_FILE

val DbAttachment.messageType: MessageType get() = messageTypeOf(filename, mimeType)
