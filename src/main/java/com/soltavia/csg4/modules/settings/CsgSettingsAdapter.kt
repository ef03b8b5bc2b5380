/*
 * Builds both row kinds in code rather than from layouts: viewType 0 is a padded TextView for each
 * Button item, and viewType 1 is a plain View for every other item. Padding is 16 dp converted to
 * pixels, e.g. 32 px at density 2.0, and a gap row's minimum height uses the same value. Binding
 * fills only button rows, with the label, a start icon and a click listener that passes the item
 * back; gap rows stay as created.
 */
package com.soltavia.csg4.modules.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.services.setting.CsgSettingItem

/**
 * The settings list: a labelled row with its icon per button, a blank gap per separator.
 */
class CsgSettingsAdapter(
    private val items: List<CsgSettingItem>,
    private val clickListener: (CsgSettingItem.Button) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position] is CsgSettingItem.Button) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        val view = if (viewType == 0) TextView(parent.context).apply {
            setPadding(padding, padding, padding, padding)
            compoundDrawablePadding = padding
        } else View(parent.context).apply { minimumHeight = padding }
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // as? yields null for separators, so their holders are returned untouched.
        val item = items[position] as? CsgSettingItem.Button ?: return
        (holder.itemView as TextView).apply {
            setText(item.labelRes)
            setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, 0, 0)
            setOnClickListener { clickListener(item) }
        }
    }
}
