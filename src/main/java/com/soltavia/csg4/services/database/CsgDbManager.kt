package com.soltavia.csg4.services.database

import android.content.Context
import com.prireto.sc3.storage.dao.DaoMaster
import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.migration.CsgOpenHelper
import com.soltavia.csg4.services.database.strategy.KeystoreDbStrategy
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Opens and closes the database of the signed-in account. Each account (user name at an API URL)
 * has its own database, whose random password is kept encrypted by [KeystoreDbStrategy].
 */
class CsgDbManager : KoinComponent {
    private val context: Context by inject()
    private var helper: CsgOpenHelper? = null
    private var daoSession: DaoSession? = null

    fun isOpen() = daoSession != null

    fun getDaoSession(): DaoSession? = daoSession

    /** Opens the database of [username] at [apiUrl]; it stays closed when none was created. */
    @Synchronized
    fun open(username: String, apiUrl: String) {
        val dbInfo = DBInfoStorage.load(identifier(username, apiUrl)) ?: return
        KeystoreDbStrategy.decryptPassword({ uid, password ->
            val helper = CsgOpenHelper(context, uid)
            daoSession = DaoMaster(helper.getWritableDatabase(password)).newSession()
            this.helper = helper
        }, dbInfo)
    }

    /** Creates the database of [username] at [apiUrl] for the account [uid] with a new password, and opens it. */
    @Synchronized
    fun createDatabase(username: String, apiUrl: String, uid: String) {
        KeystoreDbStrategy.encryptAndStorePassword(identifier(username, apiUrl), KeystoreDbStrategy.generateRandomPassword(), uid)
        open(username, apiUrl)
    }

    @Synchronized
    fun close() {
        helper?.close()
        helper = null
        daoSession = null
    }

    private fun identifier(username: String, apiUrl: String) = "db:$username@$apiUrl"
}
