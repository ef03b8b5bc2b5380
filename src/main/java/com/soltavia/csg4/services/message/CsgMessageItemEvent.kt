/*
 * Changes to conversation items that item listeners can be told of.
 */
package com.soltavia.csg4.services.message

enum class CsgMessageItemEvent {
    MESSAGE_ITEM_CREATED, MESSAGE_ITEM_UPDATED, MESSAGE_ITEM_DELETED, ALL_MESSAGES_DELETED
}
