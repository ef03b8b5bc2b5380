package com.soltavia.csg4.services.media_gallery

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.prireto.sc3.R

/**
 * ViewHolder class for displaying CsgAttachment items in a media gallery.
 *
 * @param view The root view of the ViewHolder.
 * @param clickListener The click listener for handling item click events.
 */
class CsgMediaGalleryViewHolder(
    val view: View,
    val clickListener: (CsgAttachment) -> Unit
) : RecyclerView.ViewHolder(view) {

    // UI components
    val thumbnail: ImageView = itemView.findViewById(R.id.csg_media_gallery_item)
    /**
     * Both ids must exist in the inflated layout. Otherwise the non-null property throws during
     * construction.
     */
    val videoBubble: ImageView = itemView.findViewById(R.id.csg_media_video)
}
