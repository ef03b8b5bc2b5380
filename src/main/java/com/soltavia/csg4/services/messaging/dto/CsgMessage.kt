/*
 * Base of every message row. Its type, direction and read flag are fixed when it is built, while
 * the selected and selection-mode flags change as the screen selects items.
 */
package com.soltavia.csg4.services.messaging.dto

import com.prireto.sc3.modules.messaging.MessageType

/**
 * A conversation item that can be read and selected.
 */
abstract class CsgMessage(
    id: Long,
    timestamp: Long,
    val type: MessageType,
    val incoming: Boolean,
    private val read: Boolean
) : CsgConversationItem(id, timestamp) {
    private var selected = false
    private var selectionMode = false

    fun messageId(): Long = id
    fun isRead(): Boolean = read
    fun isSelected(): Boolean = selected
    fun setSelected(selected: Boolean) { this.selected = selected }
    fun isSelectionMode(): Boolean = selectionMode
    fun setSelectionMode(selectionMode: Boolean) { this.selectionMode = selectionMode }
}
