package com.prireto.sc3.contacts

import com.prireto.sc3.identifiers.GroupUid
import com.prireto.sc3.identifiers.Uid
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.storage.dao.DbContact
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.webservices.user.UserAPI
import com.prireto.sc3.webservices.user.structs.UserAPIProfileUpdate

/**
 * The older layer's contact operations: creating contacts the server tells of, and the user's
 * pin and hide choices, kept as status bits of the contact.
 */
class ContactsAgent {
    private val contactRepository get() = CsgProvider.instance.storageAgent().contactRepository

    /** The stored contact of [uid], created (a group when [uid] is a [GroupUid]) when missing, [name] its alias. */
    fun createContact(uid: Uid, name: String): DbContact =
        contactRepository.findByUid(uid.value)
            ?: contactRepository.createContact(uid.value, name, name, if (uid is GroupUid) CsgGroupService.GROUP_STATUS or LISTED else LISTED, CsgContactOrigin.CONTACT_REQUEST)

    fun pin(contact: DbContact?) = contactRepository.setContactStatus(contact, PINNED)

    fun unpin(contact: DbContact?) = contactRepository.updateStatus(contact, PINNED)

    /** Takes the contact off the contact list; its conversation stays. */
    fun hide(uid: String) = contactRepository.updateStatusByUid(uid, LISTED)

    /** Fetches what the contacts' profiles still lack after the user's profile changed. */
    fun refresh() = CsgProvider.instance.contactService().downloadMissingProfilePictures()

    /** Sends the user's name and status (about) to the user API, where contacts read them. */
    fun publishProfile() = UserAPI.instance.updateProfile(UserAPIProfileUpdate(null, null, null, null,
        PrivateStorage.getString(PrivateKey.USER_FIRST_NAME), PrivateStorage.getString(PrivateKey.USER_LAST_NAME),
        PrivateStorage.getString(PrivateKey.USER_ABOUT), null, null))

    companion object {
        const val LISTED = 1
        const val PINNED = 64
    }
}
