/*
 * Drives the PBX extension screens under Robolectric against a database created for each test.
 * Before each test it opens an account database and loads the logged-in Koin module; after each
 * test it closes the database. The add helper fills the add screen for one contact and clicks add.
 * The test reads isFinishing to tell whether the extension was accepted, then opens the list
 * screen for the same contact and checks its adapter and search listener.
 */
package com.prireto.sc3.activities

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.cellcrypt.nextgen.R
import com.prireto.sc3.MainApplication
import com.prireto.sc3.storage.dao.DbPbxExtension
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.loggedModule
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app started (MainApplication), then signed in. PBX extensions of a contact (D1, D2): added on the add screen, listed on the list screen, a number only once. */
@RunWith(RobolectricTestRunner::class)
class PbxExtensionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedIn() {
        // getDaoSession is asserted non-null just below, so createDatabase has to run first and
        // open the session.
        DBManager.createDatabase("ann", "https://api.example/", "uid-ann")
        loadKoinModules(loggedModule)
        DBManager.getDaoSession()!!.initTables()
        GlobalStorage.putBoolean(GlobalKey.IS_REGISTER_COMPLETE, true)
    }

    @After
    fun signedOut() {
        DBManager.close()
    }

    /**
     * The ALIAS and UID extras pick the contact; the list screen below is opened with the same
     * pair, so it shows what this saved.
     */
    private fun add(name: String, number: String): PbxAddActivity {
        val intent = Intent(app, PbxAddActivity::class.java).putExtra("ALIAS", "bob@example.com").putExtra("UID", "uid-bob")
        val activity = Robolectric.buildActivity(PbxAddActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.edit_text_pbx_add_name).setText(name)
        activity.findViewById<EditText>(R.id.edit_text_pbx_add_extension).setText(number)
        activity.findViewById<Button>(R.id.button_add_pbx_action).performClick()
        return activity
    }

    @Test
    fun addedExtensionIsListed_sameNumberAgainIsRefused_searchedAndCleared() {
        // The padded " 204 " is accepted and stored as "204", and the screen finishes on success.
        // The second add with the same number leaves its screen open, which means it was refused.
        assertTrue(add("Desk", " 204 ").isFinishing)
        assertFalse(add("Other", "204").isFinishing)

        val intent = Intent(app, PbxListActivity::class.java).putExtra("ALIAS", "bob@example.com").putExtra("UID", "uid-bob")
        val list = Robolectric.buildActivity(PbxListActivity::class.java, intent).setup().get()
        val adapter = list.mListView.adapter
        assertEquals(1, adapter.count)
        val extension = adapter.getItem(0) as DbPbxExtension
        // The key joins the contact's uid and the number with "#".
        assertEquals(listOf("Desk", "204", "uid-bob#204"), listOf(extension.name, extension.number, extension.key))

        // Each search filters all the extensions; cleared text shows them all again.
        add("Lab", "310")
        // The adapter is read again on every call instead of being kept, so each check follows
        // whatever adapter the list holds after a search.
        fun shown() = (0 until list.mListView.adapter.count).map { (list.mListView.adapter.getItem(it) as DbPbxExtension).name }
        // The match ignores case: lowercase "desk" finds "Desk".
        list.queryTextListener.onQueryTextSubmit("desk")
        assertEquals(listOf("Desk"), shown())
        list.queryTextListener.onQueryTextSubmit("lab")
        // Lab was added after the list screen was set up and still shows here, so search reads the
        // stored extensions as they are now, not the rows loaded at setup.
        assertEquals(listOf("Lab"), shown())
        list.queryTextListener.onQueryTextChange("")
        assertEquals(listOf("Desk", "Lab"), shown())
    }
}
