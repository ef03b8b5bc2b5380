/*
 * Opens the group by the uid under CONTACT_UID, closing if the contact service has none, and shows
 * its members from the group service. The member list reloads on each resume and whenever the
 * group service's dispatcher reports UPDATED for this group's uid. members keeps the loaded list
 * so long-press positions map to the right member. Adding goes through the contact select screen
 * with groups left out, and the returned uids go to addNewMembers; removing and leaving go to the
 * group manager with the group's stored contact.
 */
package com.soltavia.csg4.modules.group_profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.prireto.sc3.groups.cci.requests.GroupMember
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberListEvent
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactService
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A group (CONTACT_UID): its name and members, shown again when they change; add members (through
 * the contact select screen), remove one (long press), leave.
 */
class CsgGroupProfileActivity : AppCompatActivity(), KoinComponent {
    private val contactService: CsgContactService by inject()
    private val groupService: CsgGroupService by inject()
    private lateinit var groupUid: String
    private var members = emptyList<CsgGroupMemberDTO>()
    /**
     * Events for other groups are ignored; the redraw moves to the UI thread because showMembers
     * sets a view adapter.
     */
    private val membersChanged: (String) -> Unit = { uid -> if (uid == groupUid) runOnUiThread { showMembers() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no group is found, onCreate ends here with groupUid unset and no listener added,
        // which onDestroy checks for.
        val group = contactService.findByUid(intent.getStringExtra("CONTACT_UID")) ?: return finish()
        groupUid = group.uid
        setContentView(R.layout.csg_profile_activity)
        findViewById<TextView>(R.id.profile_name).text = group.displayName
        val actions = findViewById<LinearLayout>(R.id.profile_actions)
        actions.addView(Button(this).apply {
            setText(R.string.group_add_members)
            setOnClickListener {
                this@CsgGroupProfileActivity.startActivityForResult(Intent(this@CsgGroupProfileActivity, CsgContactSelectActivity::class.java)
                    .putExtra("REMOVE_GROUP_FROM_SELECT_LIST", true), REQUEST_ADD_MEMBERS)
            }
        })
        actions.addView(Button(this).apply {
            setText(R.string.group_leave)
            setOnClickListener {
                CsgProvider.instance.groupManager().leaveGroup(CsgProvider.instance.storageAgent().contactRepository.findByUid(groupUid))
                finish()
            }
        })
        findViewById<ListView>(R.id.list).setOnItemLongClickListener { _, _, position, _ ->
            val member = members[position]
            // The dialog shows the nickname, or the alias when the nickname is empty, the same
            // label as the list row.
            AlertDialog.Builder(this).setMessage(member.nickname.ifEmpty { member.alias })
                .setPositiveButton(R.string.group_remove_member) { _, _ ->
                    CsgProvider.instance.groupManager().sendEditMembersRequest(
                        CsgProvider.instance.storageAgent().contactRepository.findByUid(groupUid), GroupMember(member.uid, member.alias, 0))
                }
                .setNegativeButton(R.string.cancel, null).show()
            // Returning true consumes the long press, so no click follows it.
            true
        }
        (groupService as CsgGroupServiceImpl).getEventDispatcher().addListener(CsgGroupMemberListEvent.UPDATED, membersChanged)
    }

    override fun onResume() {
        super.onResume()
        showMembers()
    }

    override fun onDestroy() {
        // Guarded because an early finish in onCreate leaves groupUid unset and the listener never
        // added.
        if (::groupUid.isInitialized) (groupService as CsgGroupServiceImpl).getEventDispatcher().removeListener(CsgGroupMemberListEvent.UPDATED, membersChanged)
        super.onDestroy()
    }

    private fun showMembers() {
        // Reassigned together with the adapter, so a long-press position indexes the list
        // currently shown.
        members = groupService.loadGroupMembers(groupUid)
        findViewById<ListView>(R.id.list)?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            members.map { it.nickname.ifEmpty { it.alias } })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uids = data?.getCharSequenceArrayListExtra("CONTACT_UID_LIST")
        // Acts only on the add-members request when it was accepted and carries a uid list; a
        // cancel from the picker changes nothing.
        if (requestCode == REQUEST_ADD_MEMBERS && resultCode == Activity.RESULT_OK && uids != null) {
            groupService.addNewMembers(groupUid, uids)
        }
    }

    companion object {
        const val REQUEST_ADD_MEMBERS = 102
    }
}
