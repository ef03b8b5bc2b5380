package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.soltavia.csg4.services.messaging.loader.insertItem
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * How a send request stores its item: a new item is inserted, an item read back from storage
 * (a resend) is updated. persist() tells which it was.
 */
abstract class CsgSendPersistence(item: DbMessageApiItem, private val isNew: Boolean) : KoinComponent {
    protected val storageAgent: StorageAgent by inject()

    val message = CsgPersistedMessage(item as DbConversationItem)

    /**
     * Returns true when the item was created by this call.
     */
    open fun persist(): Boolean {
        if (isNew) storageAgent.daoSession.insertItem(message.conversationItem)
        else storageAgent.conversationItemRepository.update(message.conversationItem)
        return isNew
    }
}
