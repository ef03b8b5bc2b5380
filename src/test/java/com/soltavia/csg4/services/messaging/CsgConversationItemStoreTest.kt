/*
 * Checks the item store's unread counting and status lookup on the account database, with
 * messages, a call and a key exchange as the items of two conversations. Koin is started with the
 * storage, database, private-storage and random-generator singletons before the database is
 * created. It is stopped after the database is closed, so each test has these singletons for the
 * database's whole life.
 */
package com.soltavia.csg4.services.messaging

import android.app.Application
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.services.database.CsgDbManager
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.messaging.loader.insertItem
import com.soltavia.csg4.services.messaging.loader.itemsInStatus
import com.soltavia.csg4.services.messaging.loader.unreadCount
import com.soltavia.csg4.services.private_storage.CsgPrivateStorageService
import com.soltavia.csg4.services.private_storage.PrivateStorageServiceImpl
import com.soltavia.csg4.services.random_generator.CsgRandomGenerator
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.CsgPrivateStorage
import java.security.SecureRandom
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CsgConversationItemStoreTest {

    @Before
    fun openAccountDatabase() {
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
                         * Random bytes for the test come from a new SecureRandom on each call.
                         */
                        override fun generateRandomBytes(numBytes: Int) = ByteArray(numBytes).also { SecureRandom().nextBytes(it) }
                    }
                }
            })
        }
        DBManager.createDatabase("ann", "https://api.example/", "uid-ann")
        DBManager.getDaoSession()!!.initTables()
    }

    @After
    fun close() {
        DBManager.close()
        stopKoin()
    }

    /**
     * The request id joins the conversation, the read flag and the status, so each text in the
     * test has its own id and the assertions can name it.
     */
    private fun text(conversationId: Long, read: Boolean, status: DbMessageStatus) =
        DbMessage(null, conversationId, Date(), !read, read, null, status.ordinal, "r-$conversationId-$read-$status", "hi")

    @Test
    fun unreadItemsAreCountedAndWaitingItemsFoundPerConversation() {
        val session = DBManager.getDaoSession()!!
        session.insertItem(text(1, read = false, status = DbMessageStatus.NONE))
        session.insertItem(text(1, read = true, status = DbMessageStatus.PENDING_KX))
        session.insertItem(text(2, read = false, status = DbMessageStatus.PENDING_KX))
        session.insertItem(DbCall(null, 1, Date(), true, false, null, false, 0))
        session.insertItem(DbKeyExchange(null, 1, Date(), false, true, null, DbMessageStatus.PENDING_KX.ordinal, "k", DbKeyExchangeType.KEY_UP.ordinal))

        // Conversation 1 holds four items, and of these the unread text and the call share the
        // flag pair (true, false) that text() gives an unread message; the count expected is 2.
        assertEquals(2, session.unreadCount(1))
        assertEquals(1, session.unreadCount(2))
        // Key exchanges go first, so the contact's key is sent before what waits for it.
        val waiting = session.itemsInStatus(1, DbMessageStatus.PENDING_KX)
        // Only conversation 1's PENDING_KX items come back; the NONE text and conversation 2's
        // text are left out.
        assertEquals(listOf("k", "r-1-true-PENDING_KX"), waiting.map { it.requestId })
    }
}
