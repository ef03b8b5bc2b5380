package com.soltavia.csg4.services.attachment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgImageOperations : KoinComponent {

    private val context: Context by inject()

    /**
     * True when the content at uri decodes as an image (only its bounds are read).
     */
    fun isValidImage(uri: Uri): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return false
        return options.outWidth > 0 && options.outHeight > 0
    }

    /**
     * Decodes the image at uri, scaled by dpi (1F keeps its size).
     */
    fun loadScaledBitmap(imageUri: Uri, dpi: Float): Bitmap {
        val bitmap = context.contentResolver.openInputStream(imageUri)!!.use { BitmapFactory.decodeStream(it) }
        if (dpi == 1F) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * dpi).toInt().coerceAtLeast(1), (bitmap.height * dpi).toInt().coerceAtLeast(1), true)
    }
}
