package com.soltavia.csg4.utils

import java.io.File
import java.io.IOException

/**
 * Whether the app's file work is on: switched on when the app starts, off when it stops or a
 * viewer holding decrypted files closes.
 */
object CsgFileUtils {
    @Volatile
    private var enabled = false

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Writes [data] to [file], replacing it; false when it can't be written. */
    @JvmStatic
    fun writeFile(file: File, data: ByteArray): Boolean =
        try {
            file.writeBytes(data)
            true
        } catch (e: IOException) {
            false
        }
}
