/*
 * Lets Java and other static callers load a bitmap scaled for a DPI value by forwarding to an
 * image-operations instance that Koin resolves lazily.
 */
package com.soltavia.csg4.utils

import android.graphics.Bitmap
import android.net.Uri
import com.soltavia.csg4.services.attachment.CsgImageOperations
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Static access to the injected [CsgImageOperations].
 */
object CsgImageUtils : KoinComponent {
    private val imageOperations: CsgImageOperations by inject()

    @JvmStatic
    fun loadImage(imageUri: Uri, dpi: Float): Bitmap = imageOperations.loadScaledBitmap(imageUri, dpi)
}
