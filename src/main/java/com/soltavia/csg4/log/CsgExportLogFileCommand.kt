/*
 * Produces a shareable gzip copy of the activity log. The logger's current file is streamed
 * through GZIPOutputStream into logging/activity.log.gz under the app's external files directory,
 * and that file is turned into a Uri by the injected file operations.
 */
package com.soltavia.csg4.log

import android.content.Context
import android.net.Uri

import com.soltavia.csg4.services.attachment.CsgFileOperations

import java.io.File
import java.util.zip.GZIPOutputStream

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgExportLogFileCommand : KoinComponent {
    private val fileLogger: CsgFileLogger by inject()
    private val fileOperations: CsgFileOperations by inject()
    private val context: Context by inject()

    fun exportLog(): Uri =
        fileLogger.limitedFile.realFile.inputStream().use { input ->
            val loggingDirectory = File(context.getExternalFilesDir(null), "logging").apply {
                mkdirs()
            }
            // The name is the same on every export, so the previous archive is overwritten.
            val file = File(loggingDirectory, "activity.log.gz")
            GZIPOutputStream(file.outputStream()).use { zip ->
                input.copyTo(zip)
            }
            file
        }.let { fileOperations.getUriForFile(it) }
}
