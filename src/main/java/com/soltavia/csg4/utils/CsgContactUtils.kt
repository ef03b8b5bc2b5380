package com.soltavia.csg4.utils

import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.utils.ArchiverUtils
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContact

object CsgContactUtils {

    /** A PBX contact is one with PBX extensions stored: it opens its extension list. */
    @JvmStatic
    fun isPbxContact(contact: CsgContact): Boolean =
        CsgProvider.instance.storageAgent().pbxExtensionRepository.findAllByUid(contact.uid).isNotEmpty()

    /**
     * Whether [contact] belongs in a contact list: listed (not hidden), not the user's own contact
     * unless [includeSelf], and, with a [filter], its name or an alias contains it (any case).
     */
    @JvmStatic
    fun matchesFilter(contact: DbContact, includeSelf: Boolean, filter: String?): Boolean {
        if ((contact.contactStatus and ContactsAgent.LISTED) == 0) return false
        if (!includeSelf && contact.uid == ArchiverUtils.getAccountUid()) return false
        if (filter.isNullOrEmpty()) return true
        val names = contact.aliases.map { it.name } + listOfNotNull(contact.profileCard?.getDisplayName())
        return names.any { it != null && it.contains(filter, ignoreCase = true) }
    }
}
