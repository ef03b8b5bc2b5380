/*
 * Chooses at launch between onboarding and the home screen. Without the IS_REGISTER_COMPLETE flag
 * it opens CsgGetStartedActivity and finishes before any layout is set. Otherwise it puts three
 * tabs (conversations, contacts, call history) on a ViewPager tied to a TabLayout. When the launch
 * intent carries data, it also opens the backup import screen with it. The menu's search box
 * passes every text change, with the current tab index, to the adapter.
 */
package com.soltavia.csg4.modules.splash

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.cellcrypt.nextgen.R
import com.google.android.material.tabs.TabLayout
import com.soltavia.csg4.modules.call_history.CsgCallHistoryFragment
import com.soltavia.csg4.modules.contacts.CsgContactsFragment
import com.soltavia.csg4.modules.conversations.CsgConversationsFragment
import com.soltavia.csg4.modules.home.CsgHomeAdapter
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity
import com.soltavia.csg4.modules.import_backup.CsgImportBackupConstants
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
import com.soltavia.csg4.modules.settings.CsgSettingsActivity
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.GlobalKey
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The launcher: onboarding while the app is not registered, the home tabs (chats, contacts,
 * calls, with search) once it is.
 */
class CsgStartupActivity : AppCompatActivity(), KoinComponent {

    private val globalStorage: CsgGlobalStorage by inject()

    /**
     * Assigned only after the registration check passes; the search listener reads both.
     */
    private lateinit var adapter: CsgHomeAdapter
    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!globalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)) {
            startActivity(Intent(this, CsgGetStartedActivity::class.java))
            finish()
            // Returning skips the layout, so adapter and pager stay unassigned on this path.
            return
        }
        setContentView(R.layout.csg_home)
        // The list order is the tab order and the index the search receives: 0 conversations, 1
        // contacts, 2 call history.
        adapter = CsgHomeAdapter(supportFragmentManager,
                listOf(CsgConversationsFragment(), CsgContactsFragment(), CsgCallHistoryFragment()))
        pager = findViewById(R.id.home_pager)
        pager.adapter = adapter
        findViewById<TabLayout>(R.id.home_tabs).setupWithViewPager(pager)
        // A .scm backup opened from a chat goes on to the import screen.
        intent.data?.let { startActivity(Intent(this, CsgImportBackupActivity::class.java).putExtra(CsgImportBackupConstants.FILE.name, it)) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.csg_home, menu)
        (menu.findItem(R.id.home_search).actionView as SearchView)
                .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // False leaves submit to the SearchView's default handling; searching happens
                    // on each change instead.
                    override fun onQueryTextSubmit(query: String?) = false

                    override fun onQueryTextChange(newText: String?): Boolean {
                        // Typing on the contacts tab passes index 1 and the new text, which may be
                        // null or empty once the box is cleared.
                        adapter.dispatchSearchQuery(pager.currentItem, newText)
                        return true
                    }
                })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.home_settings) {
            startActivity(Intent(this, CsgSettingsActivity::class.java))
            return true
        }
        // Items other than settings get the default handling.
        return super.onOptionsItemSelected(item)
    }
}
