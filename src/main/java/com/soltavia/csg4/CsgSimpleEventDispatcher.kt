package com.soltavia.csg4

/**
 * A [CsgEventDispatcher] with a single key: every listener gets every value.
 */
open class CsgSimpleEventDispatcher<T> {
    private val dispatcher = CsgEventDispatcher<Unit, T>()

    fun addListener(listener: (T) -> Unit) = dispatcher.addListener(Unit, listener)

    fun removeListener(listener: (T) -> Unit) = dispatcher.removeListener(Unit, listener)

    fun dispatch(value: T) = dispatcher.dispatch(Unit, value)
}
