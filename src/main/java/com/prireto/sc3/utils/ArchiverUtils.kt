package com.prireto.sc3.utils

import android.content.Context
import android.net.Uri
import com.soltavia.csg4.services.attachment.CsgFileOperations
import java.io.File
import org.koin.core.Koin
import org.koin.core.context.KoinContextHandler

object ArchiverUtils {

    /** The Koin the app started. */
    @JvmStatic
    fun getGlobalKoin(): Koin = KoinContextHandler.get()

    /** Wipes what the app keeps on the device: its private directories and its external files. */
    @JvmStatic
    fun clearApplicationData(context: Context) {
        File(context.applicationInfo.dataDir).listFiles()?.filter { it.name != "lib" }?.forEach { it.deleteRecursively() }
        context.getExternalFilesDir(null)?.deleteRecursively()
        context.externalCacheDir?.deleteRecursively()
    }

    /** A content:// uri through which other apps may read [file]. */
    @JvmStatic
    fun getContentUri(file: File): Uri = getGlobalKoin().get<CsgFileOperations>().getUriForFile(file)
}
