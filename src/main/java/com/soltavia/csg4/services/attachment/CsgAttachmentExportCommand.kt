/*
 * Decrypts a stored attachment and writes the plaintext into a public directory, returning the URI
 * of the new public file. The attachment service decrypts the bytes first. The message type then
 * picks the directory: images go to IMAGES, videos to VIDEOS, and everything else to DOWNLOADS.
 * The filename is made unique with a timestamp before the strategy creates the destination.
 */
package com.soltavia.csg4.services.attachment

import android.net.Uri

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.utils.public_file.CsgPublicFileCreatorFactory
import com.soltavia.csg4.utils.public_file.CsgPublicFileStrategy
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.utils.Utils

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgAttachmentExportCommand : KoinComponent {
    private val fileOperations: CsgFileOperations by inject()
    private val attachmentService = CsgProvider.instance.attachmentService()
    private val publicFileCreatorFactory = CsgPublicFileCreatorFactory()

    fun exportAttachment(attachment: CsgAttachment): Uri {
        // path, keyMaterial and filename must be non-null, or the !! operators throw; a null
        // decryption result is turned into an Exception before any public file is created.
        val file = attachmentService.decryptFile(
                attachment.path!!,
                attachment.keyMaterial!!)
                ?: throw Exception("Cannot decrypt attachment")
        val fileStrategy = publicFileCreatorFactory.create(when (attachment.attachmentType) {
            MessageType.IMAGE -> CsgPublicFileStrategy.PublicDirectory.IMAGES
            MessageType.VIDEO -> CsgPublicFileStrategy.PublicDirectory.VIDEOS
            else -> CsgPublicFileStrategy.PublicDirectory.DOWNLOADS
        }, fileOperations.makeUniqueName(attachment.filename!!), attachment.mimeType)
        // The URI is read before writing, and use closes the output stream even if the write
        // throws.
        val uri = fileStrategy.getUri()
        fileStrategy.getOutputStream().use {
            it.write(file)
        }
        return uri
    }
}
