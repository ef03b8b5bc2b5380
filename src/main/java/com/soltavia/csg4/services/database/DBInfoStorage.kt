package com.soltavia.csg4.services.database

import android.content.Context
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Keeps each account database's [DBInfo] in shared preferences under its key store identifier.
 */
object DBInfoStorage : KoinComponent {
    private val preferences
        get() = get<Context>().getSharedPreferences("db_info", Context.MODE_PRIVATE)

    fun save(dbInfo: DBInfo) {
        preferences.edit()
            .putString("${dbInfo.identifier}.uid", dbInfo.uid)
            .putString("${dbInfo.identifier}.password", dbInfo.password)
            .commit()
    }

    /** The [DBInfo] saved under [identifier], or null. */
    fun load(identifier: String): DBInfo? {
        val uid = preferences.getString("$identifier.uid", null) ?: return null
        val password = preferences.getString("$identifier.password", null) ?: return null
        return DBInfo(uid, password, identifier)
    }
}
