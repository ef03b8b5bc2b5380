/*
 * Device-wide settings in the "global_storage" shared preferences, keyed by each GlobalKey's name.
 * Reads default to null or false, and each write commits before returning.
 */
package com.soltavia.csg4.storage

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Settings kept on the device for every account, in shared preferences under each key's name.
 */
class CsgGlobalStorage : KoinComponent {
    private val context: Context by inject()

    /**
     * Opened lazily, so the Koin-provided context is needed only at the first read or write.
     */
    val preferences: SharedPreferences by lazy { context.getSharedPreferences("global_storage", Context.MODE_PRIVATE) }

    fun getString(key: GlobalKey): String? = preferences.getString(key.name, null)

    fun getBoolean(key: GlobalKey): Boolean = preferences.getBoolean(key.name, false)

    fun putString(key: GlobalKey, value: String?) {
        // commit() writes to disk before returning; a null value removes the key.
        preferences.edit().putString(key.name, value).commit()
    }

    fun putBoolean(key: GlobalKey, value: Boolean) {
        preferences.edit().putBoolean(key.name, value).commit()
    }
}
