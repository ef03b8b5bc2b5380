/*
 * Seeds the account database with two contacts, each with a profile card and a conversation, and
 * adds three calls. It then checks what CallRecordLoader returns for a name filter and for one
 * page of the unfiltered history.
 */
package com.soltavia.csg4.services.message

import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactProfileCard
import com.prireto.sc3.storage.dao.DbConversation
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.database.DBManager
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** F6: the call history, newest first, filtered by the contact's name and paged. */
@RunWith(RobolectricTestRunner::class)
class CallRecordLoaderTest {

    @Before
    fun openAccountDatabase() {
        DBManager.createDatabase("ann", "https://api.example/", "uid-ann")
        DBManager.getDaoSession()!!.initTables()
    }

    @After
    fun close() = DBManager.close()

    /**
     * Each insert fills in its row's id, which the next row links to, so the order is card, then
     * contact, then conversation; the conversation id is returned so the calls can be attached to
     * it.
     */
    private fun conversationWith(uid: String, firstName: String, lastName: String): Long {
        val session = DBManager.getDaoSession()!!
        val card = DbContactProfileCard(null, null, uid, "$uid@example.com", null, firstName, lastName)
        session.dbContactProfileCardDao.insert(card)
        val contact = DbContact(null, uid, null, 1, null, null, null, false, "2-way", null, card.id, null)
        session.dbContactDao.insert(contact)
        return DbConversation(null, contact.id, 0, null).also { session.dbConversationDao.insert(it) }.id
    }

    @Test
    fun callsAreFilteredByContactNameNewestFirstAndPaged() {
        val bob = conversationWith("uid-bob", "Bob", "Stone")
        val carl = conversationWith("uid-carl", "Carl", "Ray")
        val callDao = DBManager.getDaoSession()!!.dbCallDao
        callDao.insert(DbCall(null, bob, Date(1_000), true, false, null, null, CsgDisconnectCause.BUSY.code))
        callDao.insert(DbCall(null, carl, Date(2_000), false, true, Date(9_000), true, CsgDisconnectCause.SUCCESS.code))
        callDao.insert(DbCall(null, bob, Date(3_000), false, true, Date(4_000), true, CsgDisconnectCause.SUCCESS.code))
        val database = callDao.database

        // The lower-case filter "stone" matches Bob's last name "Stone", so Carl's call is left
        // out and Bob's calls at 3000 and 1000 come back newest first.
        val bobs = CallRecordLoader(database, 0, 10, "stone").execute()
        assertEquals(listOf(3_000L, 1_000L), bobs.map { it.timestamp })
        assertEquals("Bob Stone", bobs[1].contactName)
        assertEquals(CsgDisconnectCause.BUSY, bobs[1].disconnectCause)
        assertEquals(null, bobs[1].timestampEnded)

        // With an empty filter the three calls sort to Bob 3000, Carl 2000, Bob 1000, and the
        // arguments 1 and 1 pick only the middle one, Carl's.
        assertEquals(listOf("uid-carl"), CallRecordLoader(database, 1, 1, "").execute().map { it.contactUid })
    }
}
