package com.soltavia.csg4.modules.messaging.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.soltavia.csg4.modules.messaging.AttachmentSelectType
import com.soltavia.csg4.services.attachment.CsgFileOperations
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The intents the attachment selector's items start: the camera (writing to a file of the app's
 * cache), the picture/video gallery, or any file. Gallery and files allow several picks.
 */
class CsgMessagingIntentCreator : KoinComponent {

    private val fileOperations: CsgFileOperations by inject()

    /**
     * Where the last camera intent writes its picture; the camera result carries no data.
     */
    var cameraOutputUri: Uri? = null
        private set

    fun createIntent(type: AttachmentSelectType, context: Context): Intent = when (type) {
        AttachmentSelectType.CAMERA -> {
            val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
            val uri = fileOperations.getUriForFile(file)
            cameraOutputUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        AttachmentSelectType.GALLERY -> Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        AttachmentSelectType.FILES -> Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
}
