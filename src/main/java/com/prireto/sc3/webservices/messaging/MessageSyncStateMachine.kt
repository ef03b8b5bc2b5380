package com.prireto.sc3.webservices.messaging

import com.prireto.sc3.logging.Logger
import com.prireto.sc3.logging.records.messaging.SyncStateChangedRecord

/**
 * Whether messages are being fetched, and whether another fetch was asked for meanwhile.
 */
class MessageSyncStateMachine {

    enum class MessageSyncState { IDLE, SYNCING, SYNC_PENDING }

    var state = MessageSyncState.IDLE
        private set

    /**
     * Returns true when a fetch should start now; while one runs, a second one is queued.
     */
    @Synchronized
    fun requestSync(): Boolean = when (state) {
        MessageSyncState.IDLE -> { moveTo(MessageSyncState.SYNCING); true }
        else -> { moveTo(MessageSyncState.SYNC_PENDING); false }
    }

    /**
     * Returns true when a queued fetch should start now.
     */
    @Synchronized
    fun syncFinished(): Boolean = when (state) {
        MessageSyncState.SYNC_PENDING -> { moveTo(MessageSyncState.SYNCING); true }
        else -> { moveTo(MessageSyncState.IDLE); false }
    }

    private fun moveTo(newState: MessageSyncState) {
        if (newState != state) Logger.log(SyncStateChangedRecord(state, newState))
        state = newState
    }
}
