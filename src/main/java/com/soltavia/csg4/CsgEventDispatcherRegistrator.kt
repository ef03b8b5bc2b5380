package com.soltavia.csg4

/**
 * The add/remove half of [CsgEventDispatcher]: what a listener needs to register for events of a key.
 */
interface CsgEventDispatcherRegistrator<K, T> {
    fun addListener(key: K, listener: (T) -> Unit)
    fun removeListener(key: K, listener: (T) -> Unit)
}
