/*
 * Lets Java callers reach the Koin-held CsgDbManager through static calls. Each call looks the
 * manager up from Koin again and forwards to it, so open, create and close stay synchronized on
 * the manager.
 */
package com.soltavia.csg4.services.database

import com.prireto.sc3.storage.dao.DaoSession
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Static access to the [CsgDbManager] that Koin holds.
 */
object DBManager : KoinComponent {
    private val manager: CsgDbManager
        get() = get()

    @JvmStatic
    fun isOpen() = manager.isOpen()

    @JvmStatic
    fun getDaoSession(): DaoSession? = manager.getDaoSession()

    @JvmStatic
    fun open(username: String, apiUrl: String) = manager.open(username, apiUrl)

    @JvmStatic
    fun createDatabase(username: String, apiUrl: String, uid: String) = manager.createDatabase(username, apiUrl, uid)

    @JvmStatic
    fun close() = manager.close()
}
