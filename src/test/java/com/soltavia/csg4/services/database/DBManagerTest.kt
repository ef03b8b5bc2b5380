/*
 * Checks DBManager and the two storages with a minimal Koin setup started before each test and
 * stopped after it, using the plain Application class. The first test writes private settings,
 * global settings and a contact with an alias into an account database. It closes the database,
 * reopens it by the stored username, and reads everything back through new storage objects. The
 * second test requires a private-storage read after close to throw a RuntimeException.
 */
package com.soltavia.csg4.services.database

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactAlias
import com.prireto.sc3.storage.dao.DbContactDao
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.services.private_storage.CsgPrivateStorageService
import com.soltavia.csg4.services.private_storage.PrivateStorageServiceImpl
import com.soltavia.csg4.services.random_generator.CsgRandomGenerator
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import java.security.SecureRandom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DBManagerTest {

    @Before
    fun startStorage() {
        // Only the storages, the database manager, the private-storage service and a random
        // generator are registered, each as a single instance.
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(module {
                single { CsgGlobalStorage() }
                single { CsgDbManager() }
                single<CsgPrivateStorageService> { PrivateStorageServiceImpl() }
                single { CsgPrivateStorage() }
                single<CsgRandomGenerator> {
                    object : CsgRandomGenerator {

                        /**
                         * Each call fills an array of the requested length from a new
                         * SecureRandom.
                         */
                        override fun generateRandomBytes(numBytes: Int) = ByteArray(numBytes).also { SecureRandom().nextBytes(it) }
                    }
                }
            })
        }
    }

    @After
    fun stopStorage() {
        // The database is closed before Koin stops, so a test that failed part-way leaves no open
        // database behind.
        DBManager.close()
        stopKoin()
    }

    @Test
    fun settingsAndContactsOutliveClosingTheAccountDatabase() {
        DBManager.open("ann", "https://api.example/")
        // Opening an account whose database was never created leaves DBManager closed; it does not
        // create one.
        assertFalse("no database before sign-up", DBManager.isOpen())

        DBManager.createDatabase("ann", "https://api.example/", "uid-ann")
        DBManager.getDaoSession()!!.initTables()
        // Private settings are written only after createDatabase and initTables, because private
        // storage needs the open database.
        PrivateStorage.setString(PrivateKey.USER_UID, "uid-ann")
        PrivateStorage.setBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, false)
        GlobalStorage.putString(GlobalKey.USERNAME, "ann")
        GlobalStorage.putBoolean(GlobalKey.IS_REGISTER_COMPLETE, true)
        val session = DBManager.getDaoSession()!!
        val contact = DbContact("uid-bob", CsgContactOrigin.LOCAL_CREATION)
        session.dbContactDao.insert(contact)
        // The alias is built from the inserted contact object, which links the two rows.
        session.dbContactAliasDao.insert(DbContactAlias("bob@example.com", contact))
        DBManager.close()
        assertFalse(DBManager.isOpen())

        // The reopen uses the username from global storage, so global settings must outlive the
        // close as well.
        DBManager.open(GlobalStorage.getString(GlobalKey.USERNAME)!!, "https://api.example/")
        assertTrue(DBManager.isOpen())
        val privateStorage = CsgPrivateStorage()
        assertEquals("uid-ann", privateStorage.getString(PrivateKey.USER_UID))
        assertFalse(privateStorage.getBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED))
        // PIN_LOCK_CALL was never set, so this checks that it reads true when absent.
        assertTrue(privateStorage.getBoolean(PrivateKey.PIN_LOCK_CALL))
        assertTrue(CsgGlobalStorage().getBoolean(GlobalKey.IS_REGISTER_COMPLETE))
        val found = DBManager.getDaoSession()!!.dbContactDao.queryBuilder()
            .where(DbContactDao.Properties.Uid.eq("uid-bob")).unique()
        // The alias relation is loaded from the reopened session and must hold exactly one alias
        // with the stored name.
        assertEquals("bob@example.com", found.aliases.single().name)
    }

    @Test(expected = RuntimeException::class)
    fun privateSettingsNeedAnOpenDatabase() {
        DBManager.createDatabase("ann", "https://api.example/", "uid-ann")
        // The storage object is created while the database is open, so only the read after close
        // is expected to throw.
        val privateStorage = CsgPrivateStorage()
        DBManager.close()
        privateStorage.getString(PrivateKey.USER_UID)
    }
}
