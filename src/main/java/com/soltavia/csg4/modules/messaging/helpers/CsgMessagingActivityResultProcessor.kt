/*
 * Turns picker results into file entries for sending. getUrisFromIntent gathers the single data
 * URI followed by every clip-data URI in order. processUris then looks up each MIME type, checks
 * images and counts the failures. When the stored default-quality flag is set, each accepted entry
 * gets the stored quality, and images still lacking one come back apart as unprepared.
 */
package com.soltavia.csg4.modules.messaging.helpers

import com.prireto.sc3.logging.Logger

import android.content.Intent
import android.net.Uri
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgMessagingActivityResultProcessor : KoinComponent {
    data class FileInfo(
        var uri: Uri,
        var mimeType: String,
        var quality: Float? = null
    ) : KoinComponent {
        private val fileOperations: CsgFileOperations by inject()

        fun isImage(): Boolean = fileOperations.isImageMimeType(mimeType)
    }

    data class ProcessedResults(var preparedInfo: List<FileInfo>, var unpreparedInfo: List<FileInfo>, var failed: Int)

    private val fileOperations: CsgFileOperations by inject()
    private val privateStorage: CsgPrivateStorage by inject()
    private val imageOperations: CsgImageOperations by inject()

    fun getUrisFromIntent(intent: Intent): List<Uri> = mutableListOf<Uri>().apply {
        if (intent.data !=null) add(intent.data!!)
        if (intent.clipData !=null) repeat(intent.clipData!!.itemCount) { add(intent.clipData!!.getItemAt(it).uri) }
    }

    fun processUris(uris: List<Uri>): ProcessedResults {
        val preparedInfo = mutableListOf<FileInfo>()
        var failed = 0
        uris.forEach { uri ->
            try {
                val mimeType = fileOperations.getMimeType(uri)
                val fileInfo = FileInfo(uri, mimeType)
                // Only images are validated, and non-images pass straight through; an invalid
                // image throws so the catch below counts it rather than adding it.
                if (fileInfo.isImage()) {
                    if (!imageOperations.isValidImage(fileInfo.uri))
                        throw InvalidFileException("Image is invalid")
                }
                preparedInfo.add(fileInfo)
            } catch (e: Exception) {
                Logger.log(javaClass.simpleName, e.message ?: "Invalid file")
                failed++
            }
        }
        // Quality is set on non-images too, but the split below only looks at images; with the
        // flag off, an image and a PDF yield prepared [PDF], unprepared [image].
        if (privateStorage.getBoolean(PrivateKey.DEFAULT_IMAGE_QUALITY)) {
            val quality = privateStorage.getFloat(PrivateKey.IMAGE_QUALITY)
            preparedInfo.forEach { file -> file.quality = quality }
        }
        // Images that still have no quality set are left unprepared
        return ProcessedResults(
            preparedInfo = preparedInfo.filterNot { it.isImage() && it.quality == null },
            unpreparedInfo = preparedInfo.filter { it.isImage() && it.quality == null },
            failed = failed
        )
    }
}
