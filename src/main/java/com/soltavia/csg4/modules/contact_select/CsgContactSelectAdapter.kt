/*
 * Binds a list of selectable contacts into RecyclerView rows. Each row shows the name, the alias,
 * the initials and an encrypted profile picture loaded through Glide. Tapping a row reports the
 * contact to selectListener, and tapping its selected overlay reports it to deselectListener. The
 * adapter never changes the selected flag itself, so callers must update it and notify the adapter
 * to redraw.
 */
package com.soltavia.csg4.modules.contact_select

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.utils.CsgGlideUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.cellcrypt.nextgen.R
import com.prireto.sc3.utils.Utils

class CsgContactSelectAdapter(
        var contactList: List<CsgContactSelect>,
        val selectListener: (CsgContactSelect) -> Unit,
        val deselectListener: (CsgContactSelect) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Row identity comes from contact ids, so each id in contactList must be unique.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return contactList[position].id
    }

    override fun getItemCount(): Int {
        return contactList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.csg_contact_select_item, parent, false)
        return CsgContactSelectViewHolder(view, selectListener, deselectListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as CsgContactSelectViewHolder
        val contact = contactList[position]

        viewHolder.displayNameView.text = contact.displayName
        viewHolder.aliasView.text = contact.primaryAlias

        // Holders are recycled, so the previous contact's picture is cleared and the initials are
        // set before the new asynchronous load starts.
        viewHolder.pictureView.setImageResource(R.color.profile_picture_background)
        viewHolder.letterView.text = Utils.getInitials(contact.displayName)
        // Load the contact's picture into the picture view
        val manager: RequestManager = Glide.with(viewHolder.view)
        val builder: RequestBuilder<Drawable> = CsgGlideUtils.loadEncryptedImage(manager, contact.profileImageUri, contact.profileImageKeyMaterial)
        CsgGlideUtils.hideOnLoad(builder, viewHolder.letterView).into(viewHolder.pictureView)

        // Listeners are reassigned on every bind so that a recycled holder reports its current
        // contact.
        viewHolder.contactLayout.setOnClickListener { viewHolder.selectListener(contact) }
        viewHolder.selectedLayout.setOnClickListener { viewHolder.deselectListener(contact) }

        // INVISIBLE rather than GONE keeps the overlay's space in the layout.
        viewHolder.selectedLayout.visibility = (if (contact.selected) View.VISIBLE else View.INVISIBLE)
    }
}
