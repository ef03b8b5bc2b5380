/*
 * Loads one stored attachment by id, decrypts its file in memory through the attachment service
 * and shows the bytes as a bitmap. The activity closes itself when there is nothing to decrypt. A
 * forward menu item opens the contact picker. The chosen contact uids come back through the
 * activity result and are passed, with the attachment, to the media operations.
 */
package com.prireto.sc3.activities

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.Menu
import android.view.MenuItem
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.services.attachment.CsgAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
    private val mediaOperations: CsgMediaOperations by inject()
    private lateinit var attachment: CsgAttachment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment_view)
        // A missing extra yields -1, which is passed to getAttachment unchanged. The attachment is
        // assigned before any early finish, so the lateinit field is set whenever the menu or a
        // result later uses it.
        attachment = attachmentService.getAttachment(intent.getLongExtra(CONVERSATION_ITEM_ID, -1L))
        // A null path leaves nothing to decrypt, so the image is null and the screen closes. A
        // path with null key material throws here instead of finishing.
        val image = attachment.path?.let { attachmentService.decryptFile(it, attachment.keyMaterial!!) }
        if (image == null) {
            finish()
            return
        }
        // decodeByteArray returns null for bytes that are not a decodable image, which leaves the
        // view empty.
        findViewById<ImageView>(R.id.attachment_view_image).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.size))
        title = attachment.filename
    }

    // Forward: the contacts picked on the contact select screen get this attachment.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_forward, Menu.NONE, R.string.forward)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_forward) return super.onOptionsItemSelected(item)
        startActivityForResult(Intent(this, CsgContactSelectActivity::class.java), REQUEST_FORWARD)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uids = data?.getCharSequenceArrayListExtra("CONTACT_UID_LIST")
        if (requestCode != REQUEST_FORWARD || resultCode != RESULT_OK || uids == null) return
        CoroutineScope(Dispatchers.Main).launch { mediaOperations.forwardMedia(listOf(attachment), uids, this@AttachmentViewActivity) }
    }

    companion object {
        const val REQUEST_FORWARD = 1051

        const val CONVERSATION_ITEM_ID = "CONVERSATION_ITEM_ID"
    }
}
