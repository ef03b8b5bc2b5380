package com.prireto.sc3.eventbus.events.conversations

import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus

/**
 * Posted on the EventBus when the server reports a new status of a sent item.
 */
class OnOutgoingItemStatusUpdatedEvent(val status: DbMessageStatus, val messageItem: DbMessageApiItem)
