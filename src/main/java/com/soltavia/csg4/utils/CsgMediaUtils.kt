package com.soltavia.csg4.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object CsgMediaUtils {
    /** [bitmap] as a data: URI (PNG, or JPEG), which image loaders read as they read a file. */
    @JvmStatic
    fun encodeBitmap(bitmap: Bitmap, isPng: Boolean): String {
        val bytes = ByteArrayOutputStream().also {
            bitmap.compress(if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        return "data:image/${if (isPng) "png" else "jpeg"};base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
