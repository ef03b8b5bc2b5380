/*
 * Runs the contact repository and contact service against a new account database. Before each test
 * the database is created and opened, the logged Koin module is loaded, the tables are created and
 * the user's uid is stored, in that order. The database is closed after each test. Contacts are
 * created through the repository and read back through the service.
 */
package com.soltavia.csg4.services.contact

import com.prireto.sc3.MainApplication
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.loggedModule
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.RobolectricTestRunner

/** The app started (MainApplication), then signed in. Contacts (D3): create, find, pin, list, filter, hide, delete; a failed download stops no later work. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    @Before
    fun signedIn() {
        DBManager.createDatabase("ann", "https://api.example/", "uid-ann")
        loadKoinModules(loggedModule)
        DBManager.getDaoSession()!!.initTables()
        PrivateStorage.setString(PrivateKey.USER_UID, "uid-ann")
    }

    @After
    fun signedOut() = DBManager.close()

    @Test
    fun createdContactsArePinnedListedFilteredHiddenAndDeleted() {
        val repository = CsgProvider.instance.storageAgent().contactRepository
        val service = CsgProvider.instance.contactService()
        val created = mutableListOf<String>()
        // The listener is registered before either contact exists, so both creation events are
        // recorded in order, one from direct creation and one from a request.
        service.addEventListener(CsgContactEvent.CONTACT_CREATED) { created.add(it.uid) }
        repository.createContact("uid-bob", "bob@example.com", "Bob Lee", 1, CsgContactOrigin.LOCAL_CREATION)
        repository.createContactFromRequest("uid-cid", "cid@example.com", "Cid")
        assertEquals(listOf("uid-bob", "uid-cid"), created)

        val bob = service.findByUid("uid-bob")!!
        assertEquals("bob@example.com", bob.primaryAlias)
        assertFalse(bob.isImportant)
        service.pinContact("uid-bob")
        assertTrue(service.findByUid("uid-bob")!!.isImportant)

        // The contacts tab: by shown name, filtered by the start of a word of it.
        assertEquals(listOf("Bob Lee", "Cid"), service.loadContactItems(10, 0, "").map { it.name })
        // "le" matches the start of the second word of the first name, and no word of the other
        // name.
        assertEquals(listOf("Bob Lee"), service.loadContactItems(10, 0, "le").map { it.name })
        // isFlagged follows the pin, so only the pinned contact is flagged.
        assertEquals(listOf(true, false), service.loadContactItems(10, 0, "").map { it.isFlagged })

        service.hideContact("uid-cid")
        // After the second contact is hidden, the select list keeps only the first.
        assertEquals(listOf("uid-bob"), service.getContactSelectList(false, null).map { it.uid })
        service.deleteContact("uid-bob")
        assertNull(service.findByUid("uid-bob"))

        // A download that throws (its link is no URL) leaves the service's later work running.
        val scope = service as ContactServiceImpl
        scope.downloadProfilePicture("no url", "token", 1)
        runBlocking { scope.coroutineContext[Job]!!.children.forEach { it.join() } }
        val later = scope.launch { }
        runBlocking { later.join() }
        assertFalse(later.isCancelled)
    }
}
