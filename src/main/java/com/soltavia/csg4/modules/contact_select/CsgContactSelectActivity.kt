/*
 * Builds the list from the contact service's select list, dropping groups when the caller asks,
 * and keeps each choice in the contact's own selected flag. The adapter gets two callbacks, one to
 * select and one to deselect, both routed through setSelected, which redraws the whole list. The
 * Done menu item collects the uids of the flagged contacts and returns them with RESULT_OK.
 */
package com.soltavia.csg4.modules.contact_select

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.contact.CsgContactService
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Picks contacts: a tap selects one, a tap on its mark deselects it; Done returns the uids of the
 * selected contacts as CONTACT_UID_LIST. With REMOVE_GROUP_FROM_SELECT_LIST groups are not offered.
 */
class CsgContactSelectActivity : AppCompatActivity(), KoinComponent {
    private val contactService: CsgContactService by inject()
    private lateinit var adapter: CsgContactSelectAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val removeGroups = intent.getBooleanExtra("REMOVE_GROUP_FROM_SELECT_LIST", false)
        // A contact is kept when !removeGroups || !isGroup holds; e.g. with the extra set, an
        // isGroup contact makes both sides false and is dropped.
        val contacts = contactService.getContactSelectList(false, null).filter { !removeGroups || !it.isGroup }
        adapter = CsgContactSelectAdapter(contacts, { setSelected(it, true) }, { setSelected(it, false) })
        setContentView(RecyclerView(this).apply {
            // The RecyclerView is made in code, so it gets an id here to let the framework save
            // and restore its state.
            id = R.id.list
            layoutManager = LinearLayoutManager(this@CsgContactSelectActivity)
            adapter = this@CsgContactSelectActivity.adapter
        })
    }

    private fun setSelected(contact: CsgContactSelect, selected: Boolean) {
        contact.selected = selected
        adapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_select, Menu.NONE, R.string.select)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_select) return super.onOptionsItemSelected(item)
        // Reads the flags from adapter.contactList; with none selected, an empty list is still
        // returned with RESULT_OK.
        val uids = ArrayList<CharSequence>(adapter.contactList.filter { it.selected }.map { it.uid })
        setResult(Activity.RESULT_OK, Intent().putCharSequenceArrayListExtra("CONTACT_UID_LIST", uids))
        finish()
        return true
    }
}
