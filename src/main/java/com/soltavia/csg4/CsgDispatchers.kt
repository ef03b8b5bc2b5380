package com.soltavia.csg4

import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * The dispatchers classes run their coroutines on, shared app-wide instead of touching
 * Dispatchers directly.
 */
interface CsgDispatchers {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
    val unconfined: CoroutineDispatcher
    /** Database queries, one at a time. */
    val query: CoroutineDispatcher

    /** A context of its own: one thread named [name]. */
    fun createContext(name: String): CoroutineContext
}
