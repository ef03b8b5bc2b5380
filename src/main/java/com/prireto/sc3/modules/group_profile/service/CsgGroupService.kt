package com.prireto.sc3.modules.group_profile.service

import com.soltavia.csg4.services.group.CsgGroupCreationEvent

/**
 * Group membership: members loaded from the database, added, imported as contacts; creation
 * events of the group being created.
 */
interface CsgGroupService {
    var onGroupCreated: ((CsgGroupCreationEvent) -> Unit)?

    fun notifyGroupCreated(event: CsgGroupCreationEvent)
    fun loadGroupMembers(groupUid: String, offset: Int? = null, limit: Int? = null): List<CsgGroupMemberDTO>
    fun loadGroupMember(groupUid: String, uid: String?, admin: Boolean): CsgGroupMemberDTO?
    fun addNewMembers(groupUid: String, uidList: ArrayList<CharSequence>)
    fun importMissingContacts(groupUid: String)
    fun syncGroupContact(groupUid: String)

    /** Asks the gateway for the member lists of the stored groups, on each connection. */
    fun start()

    companion object {
        /** The status bit of group contacts. */
        const val GROUP_STATUS = 32
    }
}
