/*
 * Creates a read-state updater bound to one conversation id and coroutine context.
 */
package com.soltavia.csg4.modules.messaging.presenters

import kotlin.coroutines.CoroutineContext

class CsgMessageReadStateUpdaterFactory {
    fun create(conversationId: Long, coroutineContext: CoroutineContext) = CsgMessageReadStateUpdater(conversationId, coroutineContext)
}
