/*
 * Reads the optional conversation id from the launching intent and asks the attachment service for
 * the matching gallery attachments once, in onCreate. It shows them in a three-column grid whose
 * adapter hands each tapped item, with this activity as context, to the media operations.
 * Attachments added while the screen is open appear only after the activity is created again.
 */
package com.soltavia.csg4.modules.media_gallery

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.media_gallery.CsgMediaGalleryAdapter
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The pictures and videos of one conversation (extra CONVERSATION_ID), or of all of them; a tap
 * opens the attachment.
 */
class CsgMediaGalleryActivity : AppCompatActivity(), KoinComponent {
    private val attachmentService: CsgAttachmentService by inject()
    private val mediaOperations: CsgMediaOperations by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_media_gallery)
        // Null is passed on only when the extra is absent, so hasExtra keeps a missing id from
        // turning into the default -1.
        val conversationId = if (intent.hasExtra(CONVERSATION_ID)) intent.getLongExtra(CONVERSATION_ID, -1L) else null
        findViewById<RecyclerView>(R.id.csg_media_gallery_list).apply {
            layoutManager = GridLayoutManager(this@CsgMediaGalleryActivity, 3)
            adapter = CsgMediaGalleryAdapter(attachmentService.listGalleryAttachments(conversationId)) {
                mediaOperations.openAttachment(it, this@CsgMediaGalleryActivity)
            }
        }
    }

    companion object {
        const val CONVERSATION_ID = "CONVERSATION_ID"
    }
}
