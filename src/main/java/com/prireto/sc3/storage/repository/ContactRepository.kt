/*
 * Declares the contact store: creating contacts, either directly or from a request that carries a
 * key, finding them by uid, row id or name, listing them, and writing back contacts, profile
 * cards, pictures, status, keys and aliases.
 */
package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactDao
import com.prireto.sc3.storage.dao.DbContactProfileCard
import com.prireto.sc3.storage.dao.DbContactProfilePicture
import com.soltavia.csg4.services.contact.CsgContactOrigin
import de.greenrobot.dao.query.Query

/**
 * The contacts of the account, with their profile cards, pictures, keys and aliases.
 */
interface ContactRepository {
    /**
     * The generated DAO behind the contacts, open to callers for queries of their own.
     */
    val contactDao: DbContactDao

    fun createContact(uid: String, alias: String, name: String, status: Int, origin: CsgContactOrigin): DbContact

    fun createContactFromRequest(uid: String, key: String, name: String): DbContact

    /**
     * Accepts a null uid as well as a string.
     */
    fun findByUid(uid: String?): DbContact?

    fun findById(id: Long): DbContact?

    fun findByName(name: String): DbContact?

    fun getSearchQuery(): Query<DbContact>

    fun getAllContacts(): List<DbContact>

    fun getFlaggedContacts(): List<DbContact>

    /**
     * This is the only listing whose result may be null, not just empty.
     */
    fun getContactsByStatus(status: Int): List<DbContact>?

    fun getOrCreateProfileCard(contact: DbContact): DbContactProfileCard

    fun getOrCreateProfilePicture(contact: DbContact): DbContactProfilePicture

    /**
     * Takes a nullable contact, as do the two status writers that take a contact.
     */
    fun saveContact(contact: DbContact?)

    fun deleteContact(contact: DbContact)

    fun updateProfileCard(profileCard: DbContactProfileCard?)

    fun updateProfilePicture(profilePicture: DbContactProfilePicture?)

    fun updateStatus(contact: DbContact?, status: Int)

    fun updateStatusByUid(uid: String, status: Int)

    fun setContactStatus(contact: DbContact?, status: Int)

    fun setStatusByUid(uid: String, status: Int)

    /**
     * The key is raw bytes, filed under a key type and a key id.
     */
    fun saveKey(contact: DbContact, keyType: String, keyId: String, key: ByteArray)

    fun removeScoreKey(contact: DbContact)

    fun addAlias(contact: DbContact, alias: String?)

    /**
     * Sets the whole alias list at once (nullable), where addAlias adds one alias.
     */
    fun setAliases(contact: DbContact, aliases: List<String>?)
}
