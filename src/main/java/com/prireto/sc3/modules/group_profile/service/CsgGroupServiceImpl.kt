/*
 * Keeps a group's membership in step between the local database and the gateway. Member reads go
 * through CsgGroupMemberLoader over the group member table. Changes go out as requests through
 * groupManager: member-list requests and edit-members requests. Member-list events are dispatched
 * per group uid through eventDispatcher. A single onGroupCreated callback receives creation
 * events. start() must be called before member lists are requested automatically on each
 * connection.
 */
package com.prireto.sc3.modules.group_profile.service

import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.database.CsgEmptyCursorException
import com.soltavia.csg4.services.group.CsgGroupCreationEvent
import com.soltavia.csg4.services.group.profile.CsgGroupMemberLoader
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import com.google.common.collect.Collections2
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.groups.GroupManager
import com.prireto.sc3.groups.cci.requests.GroupMember
import com.prireto.sc3.groups.cci.responses.GroupInfoCciResponse
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbContact
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgGroupServiceImpl : CsgGroupService, KoinComponent {

    /**
     * Listeners are keyed by group uid, and postMemberListEvent passes that uid as the key, so an
     * event reaches only listeners of that group.
     */
    private val eventDispatcher = CsgEventDispatcher<CsgGroupMemberListEvent, String>()

    private val storageAgent: StorageAgent = CsgProvider.instance.storageAgent()
    private val conversationsAgent: ConversationsAgent = CsgProvider.instance.conversationsAgent()
    private val groupManager: GroupManager = CsgProvider.instance.groupManager()
    /**
     * These two are resolved by Koin on first use, while the three above are fetched from
     * CsgProvider when the object is built.
     */
    private val privateStorage: CsgPrivateStorage by inject()
    private val contactService: CsgContactService by inject()

    fun getEventDispatcher(): CsgEventDispatcher<CsgGroupMemberListEvent, String> {
        return this.eventDispatcher
    }

    fun postMemberListEvent(groupUid: String, event: CsgGroupMemberListEvent) {
        eventDispatcher.dispatch(event, groupUid)
    }

    /**
     * The filter keeps contacts whose status has bit 32 set: a status of 33 gives 33 and 32 = 32,
     * which is non-zero, so a member list is requested for that contact, while a status of 1 gives
     * 0 and is skipped.
     */
    override fun start() {
        // Requests go out only while connected: the lists are asked for on each connection.
        CsgProvider.instance.connectionController().addConnectionListener { state ->
            if (state == CsgConnectionState.CONNECTED) storageAgent.contactRepository.getAllContacts()
                .filter { it.contactStatus and CsgGroupService.GROUP_STATUS != 0 }
                .forEach { groupManager.requestMemberList(it) }
        }
    }

    override fun syncGroupContact(groupUid: String) {
        val contact = storageAgent.contactRepository.findByUid(groupUid)
        groupManager.requestMemberList(contact)
    }

    /**
     * The member uid is always null and the admin flag true, while offset and limit are forwarded
     * unchanged.
     */
    override fun loadGroupMembers(groupUid: String, offset: Int?, limit: Int?): List<CsgGroupMemberDTO> {
        val database = storageAgent.daoSession.dbGroupMemberDao.database
        return CsgGroupMemberLoader(database,
            groupUid,
            null,
            true,
            offset,
            limit
        ).execute()
    }

    /**
     * loadFirst throws CsgEmptyCursorException when no row matches, and that case is returned as
     * null.
     */
    override fun loadGroupMember(groupUid: String, uid: String?, admin: Boolean):CsgGroupMemberDTO? {
        return try {
            storageAgent.daoSession.dbGroupMemberDao.database.let { database ->
                CsgGroupMemberLoader(
                    database,
                    groupUid,
                    uid,
                    admin,
                    null,
                    null
                ).loadFirst()
            }
        } catch (e: CsgEmptyCursorException) {
            null
        }
    }

    /**
     * Every uid must resolve to a contact: one that does not fails at input!! before any request
     * is sent.
     */
    override fun addNewMembers(groupUid: String, uidList: ArrayList<CharSequence>) {
        val selectedContacts = Collections2.transform(uidList) { input ->
            contactService.findByUid(input.toString())
        }.toList()
        val newGroupMembers = Collections2.transform(selectedContacts) { input ->
            GroupMember(input!!.uid, input.primaryAlias, 0)
        }.toList()
        for (member in newGroupMembers) {
            // All new members are sent with action 4 and the third GroupMember argument as 0.
            member.setAction(4)
        }
        // The group itself must exist as a contact, and all members go out in one edit request.
        val contact: DbContact = storageAgent.contactRepository.findByUid(groupUid)!!
        val groupMembers = newGroupMembers.toTypedArray()
        groupManager.sendEditMembersRequest(contact, *groupMembers)
    }

    override fun importMissingContacts(groupUid: String) {
        loadGroupMembers(groupUid).forEach {
            // The user's own uid is skipped, and only members with no contact yet get one, so
            // repeated calls create no duplicates.
            if (it.uid != privateStorage.getString(PrivateKey.USER_UID)) {
                if (storageAgent.contactRepository.findByUid(it.uid) == null) {
                    storageAgent.contactRepository.createContactFromRequest(it.uid, it.alias, it.nickname)
                }
            }
        }
    }

    /**
     * Only one callback is held, so assigning replaces the previous one, and notifying with none
     * set does nothing.
     */
    override var onGroupCreated: ((CsgGroupCreationEvent) -> Unit)? = null
    override fun notifyGroupCreated(event: CsgGroupCreationEvent) {
        onGroupCreated?.invoke(event)
    }

    fun updateGroupInfo(response: GroupInfoCciResponse) {
        // Responses with any status other than 1 leave the stored profile untouched.
        if (response.status != 1) {
            return
        }

        val contact: DbContact = storageAgent.contactRepository.findByUid(response.groupSuid)!!
        val profileCard = storageAgent.contactRepository.getOrCreateProfileCard(contact)
        // The display name is compared, but the nickname is what gets written, and the contact is
        // saved only when the two names differ.
        if (profileCard.displayName != response.groupName) {
            profileCard.nickname = response.groupName
            storageAgent.contactRepository.saveContact(contact)
        }
    }
}
