package com.soltavia.csg4

import android.content.Context
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Where the app keeps its files. The plain cache holds nothing secret; the safe caches hold
 * decrypted content and are cleared with it. Each directory is created when asked for.
 */
object CsgPaths : KoinComponent {
    private val context: Context by inject()

    fun getCacheDirectory(): File = context.cacheDir

    fun getSafeCacheDirectory(): File = dir(context.filesDir, "safe_cache")

    fun getExternalSafeCacheDirectory(): File? = context.externalCacheDir?.let { dir(it, "safe_cache") }

    /** Decrypted attachments handed to other apps to open. */
    fun getAttachmentDirectory(): File = dir(getSafeCacheDirectory(), "attachments")

    fun getProfilePicturesDir(): File = dir(context.filesDir, "profile_pictures")

    /** Transcoded videos waiting to be sent. */
    fun getOutputFolder(): File = dir(getSafeCacheDirectory(), "transcoded")

    /** The activity log and exported call statistics. */
    fun getLogsDir(): File = dir(context.getExternalFilesDir(null) ?: context.filesDir, "logging")

    object Files {
        fun encryptedFilesDir(): File = dir(context.filesDir, "encrypted")

        fun decryptedFilesDir(): File = dir(getSafeCacheDirectory(), "decrypted")
    }

    private fun dir(parent: File, name: String) = File(parent, name).apply { mkdirs() }
}
