/*
 * Creates a new file in a shared images, videos or downloads folder. It returns a strategy that
 * gives the file's Uri and a stream to write it. On the MediaStore path the entry is inserted as
 * soon as the object is built, before anything is written. On the folder path the file appears
 * only when getOutputStream opens it. Both paths use the Koin-injected Context.
 */
package com.soltavia.csg4.utils.public_file

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.soltavia.csg4.utils.public_file.CsgPublicFileStrategy.PublicDirectory
import java.io.File
import java.io.OutputStream
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * From Android 10 on, shared files are made through the MediaStore; before, as files in the
 * shared folders.
 */
class CsgPublicFileCreatorFactory : KoinComponent {
    private val context: Context by inject()

    fun create(directory: PublicDirectory, name: String, mimeType: String?): CsgPublicFileStrategy =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStoreFile(directory, name, mimeType) else SharedFolderFile(directory, name)

    private inner class MediaStoreFile(directory: PublicDirectory, name: String, mimeType: String?) : CsgPublicFileStrategy {
        // insert returns null when the provider refuses the row, so construction throws
        // IllegalStateException and create never hands back a strategy without a Uri.
        private val uri: Uri = context.contentResolver.insert(
            when (directory) {
                PublicDirectory.IMAGES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                PublicDirectory.VIDEOS -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                PublicDirectory.DOWNLOADS -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            },
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            }
        ) ?: throw IllegalStateException("Cannot create $name")

        override fun getUri() = uri

        override fun getOutputStream(): OutputStream =
            context.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("Cannot write $uri")
    }

    /**
     * The public folder is created with mkdirs when it is missing. If a file with the same name
     * already exists, it is truncated once getOutputStream opens it.
     */
    private inner class SharedFolderFile(directory: PublicDirectory, name: String) : CsgPublicFileStrategy {
        /**
         * The deprecated getExternalStoragePublicDirectory is reached only below Q, because create
         * picks MediaStoreFile from Q on.
         */
        @Suppress("DEPRECATION")
        private val file = File(
            Environment.getExternalStoragePublicDirectory(
                when (directory) {
                    PublicDirectory.IMAGES -> Environment.DIRECTORY_PICTURES
                    PublicDirectory.VIDEOS -> Environment.DIRECTORY_MOVIES
                    PublicDirectory.DOWNLOADS -> Environment.DIRECTORY_DOWNLOADS
                }
            ).apply { mkdirs() },
            name
        )

        /**
         * The authority must match a FileProvider declared as the package name plus
         * ".fileprovider", and that provider's paths must cover this folder, or getUriForFile
         * throws IllegalArgumentException.
         */
        override fun getUri(): Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

        override fun getOutputStream(): OutputStream = file.outputStream()
    }
}
