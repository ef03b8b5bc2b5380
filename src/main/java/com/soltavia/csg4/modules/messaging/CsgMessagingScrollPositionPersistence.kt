/*
 * Holds saved scroll positions in memory by conversation id; an absent entry yields null.
 */
package com.soltavia.csg4.modules.messaging

import com.soltavia.csg4.ScrollPosition

class CsgMessagingScrollPositionPersistence {
    val positions = mutableMapOf<Long, ScrollPosition?>()

    internal fun findScrollPosition(conversationId: Long): ScrollPosition? {
        return positions[conversationId]
    }
}
