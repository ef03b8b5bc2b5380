package com.soltavia.csg4

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Listeners registered per key; [dispatch] calls those of the key, on the caller's thread, in the
 * order they were added. A listener may add or remove listeners while being called.
 */
open class CsgEventDispatcher<K, T> : CsgEventDispatcherRegistrator<K, T> {
    private val listeners = ConcurrentHashMap<K, MutableSet<(T) -> Unit>>()

    override fun addListener(key: K, listener: (T) -> Unit) {
        listeners.getOrPut(key) { CopyOnWriteArraySet() }.add(listener)
    }

    override fun removeListener(key: K, listener: (T) -> Unit) {
        listeners[key]?.remove(listener)
    }

    fun dispatch(key: K, value: T) {
        listeners[key]?.forEach { it(value) }
    }
}
