package com.soltavia.csg4.services.media_gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.utils.CsgGlideUtils
import com.bumptech.glide.Glide
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.prireto.sc3.modules.messaging.MessageType

/**
 * Adapter class for managing a list of media items in a gallery.
 *
 * @param attachments The initial list of CsgAttachment items.
 * @param clickListener The click listener for handling item click events.
 */
class CsgMediaGalleryAdapter(
    private var attachments: List<CsgAttachment>,
    private val clickListener: (CsgAttachment) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Stable ids require each attachment id to be unique within the list.
        setHasStableIds(true)
    }

    /**
     * Returns the stable ID for the given position.
     *
     * @param position The position of the item.
     * @return The stable ID of the item at the specified position.
     */
    override fun getItemId(position: Int): Long {
        return attachments[position].id
    }

    /**
     * Binds the data from the CsgAttachment to the ViewHolder for the specified position.
     *
     * @param holder The ViewHolder to bind the data to.
     * @param position The position of the item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates CsgMediaGalleryViewHolder, so this cast holds.
        val item: CsgMediaGalleryViewHolder = holder as CsgMediaGalleryViewHolder
        val attachment = attachments[position]

        // Listeners are reassigned on every bind because recycled views still carry the previous
        // attachment.
        item.thumbnail.setOnClickListener {
            item.clickListener(attachment)
        }

        item.videoBubble.setOnClickListener {
            item.clickListener(attachment)
        }

        // INVISIBLE keeps the bubble's layout space, so items keep the same size.
        item.videoBubble.visibility =
            if (attachment.attachmentType === MessageType.VIDEO) View.VISIBLE else View.INVISIBLE

        val requestBuilder = Glide.with(item.view)
            .load(attachment.thumbnail)
            .placeholder(R.drawable.thumbnail_placeholder)
        CsgGlideUtils.withoutDiskCache(requestBuilder)
            .into(item.thumbnail)

    }

    /**
     * Returns the total number of items in the adapter.
     *
     * @return The number of items in the list.
     */
    override fun getItemCount(): Int {
        return attachments.size
    }

    /**
     * Updates the list of attachments and triggers a RecyclerView data set change event.
     *
     * @param attachments The new list of CsgAttachment items.
     */
    fun updateAttachments(attachments: List<CsgAttachment>) {
        // The list is replaced whenever it differs, shorter, longer or of the same length.
        if(this.attachments != attachments) {
            this.attachments = attachments;
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.csg_media_gallery_item, parent, false)
        return CsgMediaGalleryViewHolder(view, clickListener)
    }
}
