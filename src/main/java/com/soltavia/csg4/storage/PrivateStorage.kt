/*
 * Java-callable static access to the account's private settings. Every call resolves
 * CsgPrivateStorage from Koin, so Koin must be started first.
 */
package com.soltavia.csg4.storage

import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Static access to the [CsgPrivateStorage] that Koin holds.
 */
object PrivateStorage : KoinComponent {
    /**
     * A getter, not a stored field: the instance is looked up on each access rather than held.
     */
    private val storage: CsgPrivateStorage
        get() = get()

    @JvmStatic
    fun getString(key: PrivateKey): String? = storage.getString(key)

    @JvmStatic
    fun getBoolean(key: PrivateKey): Boolean = storage.getBoolean(key)

    @JvmStatic
    fun setString(key: PrivateKey, value: String?) = storage.setString(key, value)

    @JvmStatic
    fun setBoolean(key: PrivateKey, value: Boolean) = storage.setBoolean(key, value)
}
