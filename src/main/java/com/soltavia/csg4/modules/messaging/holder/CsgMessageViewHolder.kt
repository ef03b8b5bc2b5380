/*
 * Lists the views a message row exposes, from text and image views to selection views and two
 * container groups under one root layout, plus a recycle hook.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

interface CsgMessageViewHolder {
    val senderNameText: TextView
    val bodyText: TextView
    val rootLayout: ConstraintLayout
    val avatarImage: ImageView
    val statusIcon: ImageView
    val timestampText: TextView
    val deliveryIcon: ImageView
    val reactionIcon: ImageView
    val selectionCheckBox: CheckBox
    val selectionOverlay: View

    /**
     * These are view groups, so each can hold any number of child views.
     */
    val attachmentContainer: ViewGroup
    val footerContainer: ViewGroup

    fun recycle()
}
