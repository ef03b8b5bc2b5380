package com.soltavia.csg4.utils.public_file

import android.net.Uri
import java.io.OutputStream

/**
 * A new file in one of the device's shared folders, where other apps and the user see it.
 */
interface CsgPublicFileStrategy {
    enum class PublicDirectory { IMAGES, VIDEOS, DOWNLOADS }

    fun getUri(): Uri

    fun getOutputStream(): OutputStream
}
