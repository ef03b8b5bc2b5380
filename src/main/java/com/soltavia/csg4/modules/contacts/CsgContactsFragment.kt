package com.soltavia.csg4.modules.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgNavigationIntents
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.group.CsgGroupCreationEvent
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The contacts tab: the stored contacts by name, filtered by the home screen's search; a tap
 * opens the contact (its profile, or its PBX extensions). It shows a group once it is created.
 */
class CsgContactsFragment : Fragment(), KoinComponent {
    private val contactService: CsgContactService by inject()
    private val navigationIntents: CsgNavigationIntents by inject()
    private val groupService: CsgGroupService by inject()
    private var filter = ""

    var searchListener: ((String?) -> Unit)? = { query ->
        filter = query ?: ""
        load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.csg_list_fragment, container, false)

    override fun onResume() {
        super.onResume()
        // The group being created (its screen closes at once) shows up here once created.
        groupService.onGroupCreated = { event ->
            activity?.runOnUiThread {
                if (event == CsgGroupCreationEvent.CREATED) load()
                else if (event == CsgGroupCreationEvent.FAILED) Toast.makeText(activity, R.string.unable_to_create_group, Toast.LENGTH_LONG).show()
            }
        }
        load()
    }

    private fun load() {
        val view = view ?: return
        val items = contactService.getContactSelectList(false, filter)
        val list = view.findViewById<ListView>(R.id.list)
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items.map { it.displayName })
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(navigationIntents.createContactIntent(requireContext(), items[position].id))
        }
        view.findViewById<TextView>(R.id.empty).text = if (items.isEmpty()) getString(R.string.contacts_empty) else ""
    }
}
