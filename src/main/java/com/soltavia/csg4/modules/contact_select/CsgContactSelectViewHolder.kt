/*
 * Holds the views of one contact selection row, looked up once when the holder is created so that
 * binding can reuse them. It also holds the select and deselect callbacks that the adapter
 * attaches to clicks.
 */
package com.soltavia.csg4.modules.contact_select

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.RoundedImageView
import com.prireto.sc3.R

class CsgContactSelectViewHolder(
        val view: View,
        val selectListener: (CsgContactSelect) -> Unit,
        val deselectListener: (CsgContactSelect) -> Unit): RecyclerView.ViewHolder(view) {

    /**
     * Each id must exist in the inflated row layout, or the field is null.
     */
    val contactLayout = itemView.findViewById<FrameLayout>(R.id.contact_layout)
    val pictureView = itemView.findViewById<RoundedImageView>(R.id.picture)
    val letterView = itemView.findViewById<TextView>(R.id.letter)
    val displayNameView = itemView.findViewById<TextView>(R.id.display_name)
    val aliasView = itemView.findViewById<TextView>(R.id.alias)
    val selectedLayout = itemView.findViewById<FrameLayout>(R.id.selected_layout)
}
