/*
 * Connects attachment code to Android storage. It opens streams for URIs, resolves display names
 * and MIME types, builds FileProvider URIs, makes timestamped names, and copies, deletes and
 * clears cache files. Most methods stand alone, but copyToDirectory reuses openInputStream and
 * isScmFile reuses getDisplayName. getUriForFile uses the Koin-injected context, while the other
 * methods use MainApplication.getContext().
 */
package com.soltavia.csg4.services.attachment

import com.prireto.sc3.logging.Logger

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.soltavia.csg4.CsgPaths
import com.prireto.sc3.MainApplication

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgFileOperations : KoinComponent {
    private val context: Context by inject()

    /**
     * The authority is the package name followed by ".fileprovider", for example
     * "com.example.app.fileprovider".
     */
    fun getUriForFile(file: File): Uri
        = FileProvider.getUriForFile(context, String.format("%s.fileprovider", context.packageName), file)

    /**
     * Tries three routes in order. First, the URI path as a local file that exists. Then, above
     * SDK 24, a document URI flagged as virtual is opened through its first offered stream type.
     * Otherwise it uses a plain resolver stream and throws if that is null.
     */
    fun openInputStream(fileUri: Uri): InputStream {
        val contentResolver = MainApplication.getContext().contentResolver

        fileUri.path?.let {
            val file = File(it)
            if (file.exists())
                return FileInputStream(file)
        }
        if (Build.VERSION.SDK_INT > 24) {
            val context = MainApplication.getContext()
            // The flags query returns null or false when the cursor is empty, so only an explicit
            // true takes the virtual-file branch.
            if (DocumentsContract.isDocumentUri(context, fileUri) && context.contentResolver.query(fileUri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)
                ?.use {
                    if (it.moveToFirst()) {
                        val flags = it.getInt(0)
                        // Virtual file - must use openTypedAssetFileDescriptor
                        return@use flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT != 0
                    }
                    false
                } == true) {
                // Attachment is a virtual file. Use openTypedAssetFileDescriptor to open.
                val streamTypes = contentResolver.getStreamTypes(fileUri, "*/*")!!
                contentResolver.openTypedAssetFileDescriptor(fileUri, streamTypes[0], null)?.let {
                    return it.createInputStream()
                }
            }
        }
        return contentResolver.openInputStream(fileUri) ?: throw Exception("Cannot open inputStream")

    }

    /**
     * The fallback order is the resolver's type, then a guess from the path extension, then
     * "application/octet-stream". For example, an unregistered "/x/report.pdf" yields extension
     * "pdf" and "application/pdf".
     */
    fun getMimeType(fileUri: Uri): String {
        val contentResolver: ContentResolver = MainApplication.getContext().contentResolver
        return contentResolver.getType(fileUri) ?: fileUri.path?.let { path -> MimeTypeMap.getFileExtensionFromUrl(path)?.let { ext -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) } } ?: "application/octet-stream"
    }

    fun openOutputStream(fileUri: Uri): OutputStream
        =  MainApplication.getContext()
            .contentResolver.openOutputStream(fileUri)
        ?: throw Exception("Cannot open outputStream")

    fun isScmFile(uri: Uri?): Boolean
            = uri?.let { getDisplayName(it).endsWith(".scm") } ?: false

    /**
     * The check ignores case, so "IMAGE/PNG" is true; null is false.
     */
    fun isImageMimeType(mimeType: String?): Boolean {
        return mimeType?.toLowerCase(Locale.US)?.startsWith("image/") ?: false
    }

    /**
     * Keeps the text before the first dot and the text after the last dot, so "photo.v2.jpg"
     * becomes "photo_<millis>.jpg". A name without a dot gets nothing after the trailing dot.
     */
    fun makeUniqueName(currentName: String): String {
        val split = currentName.split(".")
        val ext = split.last()
        val name = if (currentName.contains(".")) split.first() else currentName
        return "${name}_${System.currentTimeMillis()}.${if (split.size > 1) ext else ""}"
    }

    /**
     * The regular cache is always deleted. The safe caches, including the external one, which may
     * be null, are deleted only when safeCache is true.
     */
    fun clearCache(safeCache: Boolean) {
        CsgPaths.getCacheDirectory().deleteRecursively()
        if (safeCache) {
            CsgPaths.getExternalSafeCacheDirectory()?.deleteRecursively()
            CsgPaths.getSafeCacheDirectory().deleteRecursively()
        }
    }

    /**
     * A query error is logged rather than thrown. Without a queried name, the last path segment is
     * used, or "" when there is none.
     */
    fun getDisplayName(uri: Uri): String {
        try {
            MainApplication.getContext().contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) {
                    return it.getString(it.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME))
                }
            }
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Exception trying to retrieve file name from URI", e)
        }
        return uri.lastPathSegment ?: ""
    }

    fun copyToDirectory(uri: Uri, directory: File, fileName: String): File {
        val inputStream = openInputStream(
            uri
        )
        return inputStream.use { fileInputStream ->
            val newFile = File(directory, fileName)
            // If a file with that name already exists, createNewFile leaves it in place and
            // FileOutputStream overwrites its contents.
            newFile.createNewFile()
            FileOutputStream(newFile).use { fileOutputStream ->
                fileInputStream.copyTo(fileOutputStream)
            }
            newFile
        }
    }

    fun fileExists(path: String?): Boolean
            = !path.isNullOrEmpty() && File(path).exists()

    /**
     * Returns silently for an empty or null path or a missing file; an exception from delete is
     * logged, not rethrown.
     */
    fun deleteFile(filePath: String?) {
        if (TextUtils.isEmpty(filePath)) {
            return
        }
        val file = File(filePath)
        if (!file.exists()) {
            return
        }
        try {
            file.delete()
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Unable to delete attachment file.", e)
        }
    }
}
