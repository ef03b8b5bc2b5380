/*
 * Java-callable static access to the device-wide settings. Each call resolves CsgGlobalStorage
 * from Koin again, so Koin must be started before any call.
 */
package com.soltavia.csg4.storage

import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Static access to the [CsgGlobalStorage] that Koin holds.
 */
object GlobalStorage : KoinComponent {
    /**
     * A getter, not a stored field: the instance is looked up at every access.
     */
    private val storage: CsgGlobalStorage
        get() = get()

    @JvmStatic
    fun getString(key: GlobalKey): String? = storage.getString(key)

    @JvmStatic
    fun getBoolean(key: GlobalKey): Boolean = storage.getBoolean(key)

    @JvmStatic
    fun putString(key: GlobalKey, value: String?) = storage.putString(key, value)

    @JvmStatic
    fun putBoolean(key: GlobalKey, value: Boolean) = storage.putBoolean(key, value)
}
