/*
 * Declares the contact operations the app relies on: lookups by uid, conversation or id, pinning,
 * hiding and deleting, profile-picture download and clearing, listener registration per contact
 * uid or per event, and listing. The listing methods take the same filter string, and
 * loadContactItems takes the same limit, offset and filter that CsgContactLoader accepts.
 */
package com.soltavia.csg4.services.contact

import com.soltavia.csg4.modules.contact_select.CsgContactSelect
import com.soltavia.csg4.modules.contacts.CsgContactItem
import com.prireto.sc3.storage.dao.DbContact

interface CsgContactService {
    fun findByUid(uid: String?): CsgContact?
    fun findByConversationId(conversationId: Long): CsgContact?
    fun findContactById(contactId: Long): CsgContact?
    fun deleteContact(uid: String)
    fun pinContact(uid: String)
    fun unpinContact(uid: String)
    fun hideContact(uid: String)
    fun toContactSelect(dbContact: DbContact): CsgContactSelect
    fun downloadMissingProfilePictures()
    fun downloadProfilePicture(downloadUri: String, authToken: String, contactId: Long)
    fun clearProfilePicture(contactId: Long)
    fun addContactListener(uid: String, listener: (CsgContact) -> Unit)
    fun removeContactListener(uid: String, listener: (CsgContact) -> Unit)
    fun addEventListener(event: CsgContactEvent, listener: (CsgContact) -> Unit)
    fun removeEventListener(event: CsgContactEvent, listener: (CsgContact) -> Unit)
    /**
     * Takes the same filter string as loadContactItems, so a count and the pages loaded with it
     * describe the same set of contacts.
     */
    fun countContacts(filterString: String): Long
    fun loadContactItems(limit: Int, offset: Int, filterString: String): List<CsgContactItem>
    fun getContactSelectList(includeSelf: Boolean, filter: String?): List<CsgContactSelect>
}
