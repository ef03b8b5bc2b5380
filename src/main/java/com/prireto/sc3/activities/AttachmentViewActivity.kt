package com.prireto.sc3.activities

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Shows the image attachment whose id is the extra CONVERSATION_ITEM_ID, decrypted in memory.
 */
class AttachmentViewActivity : AppCompatActivity(), KoinComponent {
    private val attachmentService: CsgAttachmentService by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment_view)
        val attachment = attachmentService.getAttachment(intent.getLongExtra(CONVERSATION_ITEM_ID, -1L))
        val image = attachment.path?.let { attachmentService.decryptFile(it, attachment.keyMaterial!!) }
        if (image == null) {
            finish()
            return
        }
        findViewById<ImageView>(R.id.attachment_view_image).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.size))
        title = attachment.filename
    }

    companion object {
        const val CONVERSATION_ITEM_ID = "CONVERSATION_ITEM_ID"
    }
}
