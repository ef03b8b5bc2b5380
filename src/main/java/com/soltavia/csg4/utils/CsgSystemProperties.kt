/*
 * Answers two device questions: whether external content is allowed, which is the inverse of a
 * boolean resource, and whether any camera exists.
 */
package com.soltavia.csg4.utils

import android.content.Context
import android.hardware.Camera
import com.cellcrypt.nextgen.R
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSystemProperties : KoinComponent {
    private val context: Context by inject()

    fun isExternalContentEnabled() = !context.resources.getBoolean(R.bool.disable_external_content)

    fun hasCamera() = Camera.getNumberOfCameras() > 0
}
