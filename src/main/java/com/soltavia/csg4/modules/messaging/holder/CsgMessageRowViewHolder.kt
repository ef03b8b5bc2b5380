/*
 * Looks up every view of a message row once, at construction, so binding code reads fields instead
 * of searching the view tree on each bind. recycle clears the body and timestamp text and removes
 * both click listeners, and the messaging adapter calls it before binding, so a reused row keeps
 * none of the previous message's text or handlers.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R

/**
 * The row of layout csg_message_item.
 */
class CsgMessageRowViewHolder(view: View) : RecyclerView.ViewHolder(view), CsgMessageViewHolder {
    /**
     * Each field has a non-null type, so an id missing from the inflated layout makes construction
     * throw.
     */
    override val senderNameText: TextView = view.findViewById(R.id.csg_message_sender)
    override val bodyText: TextView = view.findViewById(R.id.csg_message_body)
    override val rootLayout: ConstraintLayout = view.findViewById(R.id.csg_message_root)
    override val avatarImage: ImageView = view.findViewById(R.id.csg_message_avatar)
    override val statusIcon: ImageView = view.findViewById(R.id.csg_message_status)
    override val timestampText: TextView = view.findViewById(R.id.csg_message_timestamp)
    override val deliveryIcon: ImageView = view.findViewById(R.id.csg_message_delivery)
    override val reactionIcon: ImageView = view.findViewById(R.id.csg_message_reaction)
    override val selectionCheckBox: CheckBox = view.findViewById(R.id.csg_message_selection)
    override val selectionOverlay: View = view.findViewById(R.id.csg_message_selection_overlay)
    override val attachmentContainer: ViewGroup = view.findViewById(R.id.csg_message_attachment)
    override val footerContainer: ViewGroup = view.findViewById(R.id.csg_message_footer)

    /**
     * Resets only what binding sets conditionally or through listeners; visibilities are
     * reassigned on every bind instead.
     */
    override fun recycle() {
        bodyText.text = null
        timestampText.text = null
        itemView.setOnClickListener(null)
        itemView.setOnLongClickListener(null)
    }
}
