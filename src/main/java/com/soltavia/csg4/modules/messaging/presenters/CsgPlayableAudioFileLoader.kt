/*
 * Turns a playable audio item into a local File. Message audio is looked up in the attachment
 * service by its unique id and decrypted, and preview audio already carries its file.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import com.prireto.sc3.utils.Utils

import java.io.File

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgPlayableAudioFileLoader : KoinComponent {

    val attachmentService by inject<CsgAttachmentService>()

    fun toFile(audio: CsgPlayableAudio): File {
        return when (audio) {
            is CsgAudioMessageDTO -> {
                val attachment = attachmentService.getAttachment(audio.uniqueId)
                // Path and key material must both be non-null, and a null decrypted file ends in a
                // plain Exception with no message.
                attachmentService.getDecryptedFile(attachment.path!!, attachment.keyMaterial!!)
                    ?: throw Exception()
            }
            is CsgPreviewAudioDTO -> audio.file
            else -> throw Exception("Invalid playableAudio type")
        }
    }
}
