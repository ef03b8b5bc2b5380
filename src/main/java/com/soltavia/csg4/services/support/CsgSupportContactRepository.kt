/*
 * Records which contact is the support contact by keeping its uid under a private-storage key and
 * finding it again through the storage agent's contact repository. Saving reuses an existing
 * contact with that uid, or first creates a listed, locally created contact with an empty alias.
 */
package com.soltavia.csg4.services.support

import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbContact
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSupportContactRepository : KoinComponent {

    private val storageAgent by inject<StorageAgent>()
    private val privateStorage by inject<CsgPrivateStorage>()

    fun getSupportContact(): DbContact? {
        return storageAgent.contactRepository.findByUid(privateStorage.getString(PrivateKey.SUPPORT_CONTACT_UID))
    }

    fun saveSupportContact(contact: CsgSupportContact) {
        // A blank uid or name returns early and leaves any stored uid unchanged, so
        // getSupportContact can still return null afterwards.
        if (contact.uid.isNullOrBlank() || contact.name.isNullOrBlank()) {
            return
        }
        val dbContact = storageAgent.contactRepository.findByUid(contact.uid)
            ?: storageAgent.contactRepository.createContact(
                uid = contact.uid,
                alias = "",
                name = contact.name,
                status = ContactsAgent.LISTED,
                origin = CsgContactOrigin.LOCAL_CREATION
            )

        privateStorage.setString(PrivateKey.SUPPORT_CONTACT_UID, dbContact.uid)
    }

}
