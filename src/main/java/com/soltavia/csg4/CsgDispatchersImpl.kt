/*
 * Backs the dispatchers with the platform's own, and with executors of its own for queries, sends
 * and named contexts.
 */
package com.soltavia.csg4

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

open class CsgDispatchersImpl : CsgDispatchers {
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val io: CoroutineDispatcher = Dispatchers.IO
    override val default: CoroutineDispatcher = Dispatchers.Default
    override val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
    /**
     * A single thread runs queries one after another, in the order they are submitted, and it
     * starts on first use.
     */
    override val query: CoroutineDispatcher by lazy { Executors.newSingleThreadExecutor().asCoroutineDispatcher() }

    /** Message sends run on a small pool of their own, so they neither wait on nor hold up other IO. */
    val sendPool: CoroutineDispatcher by lazy { Executors.newFixedThreadPool(SEND_THREADS).asCoroutineDispatcher() }

    /**
     * Each call builds a new executor with its own thread, so work meant to share a context must
     * reuse the returned value.
     */
    override fun createContext(name: String): CoroutineContext =
        Executors.newSingleThreadExecutor { Thread(it, name) }.asCoroutineDispatcher()

    private companion object {
        const val SEND_THREADS = 4
    }
}
