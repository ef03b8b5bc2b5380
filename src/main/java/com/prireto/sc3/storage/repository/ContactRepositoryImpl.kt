package com.prireto.sc3.storage.repository

import android.os.Handler
import android.os.HandlerThread
import android.util.LruCache

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContactEvent
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.prireto.sc3.identifiers.Uid
import com.google.common.collect.Collections2
import com.prireto.sc3.constants.DatabaseConstant
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.eventbus.events.contacts.ContactCreatedEvent
import com.prireto.sc3.eventbus.events.contacts.ContactDeletedEvent
import com.prireto.sc3.eventbus.events.contacts.ContactUpdatedEvent
import com.prireto.sc3.identifiers.GroupUid
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactAlias
import com.prireto.sc3.storage.dao.DbContactAliasDao
import com.prireto.sc3.storage.dao.DbContactDao
import com.prireto.sc3.storage.dao.DbContactKey
import com.prireto.sc3.storage.dao.DbContactKeyDao
import com.prireto.sc3.storage.dao.DbContactProfileCard
import com.prireto.sc3.storage.dao.DbContactProfileCardDao
import com.prireto.sc3.storage.dao.DbContactProfilePicture
import com.prireto.sc3.storage.dao.DbContactProfilePictureDao
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils

import de.greenrobot.dao.query.Query
import de.greenrobot.dao.query.WhereCondition
import de.greenrobot.event.EventBus

import java.util.Date

class ContactRepositoryImpl(
    private val profileCardDao: DbContactProfileCardDao,
    override val contactDao: DbContactDao,
    private val profilePictureDao: DbContactProfilePictureDao,
    private val eventBus: EventBus,
    private val contactKeyDao: DbContactKeyDao,
    private val contactAliasDao: DbContactAliasDao
) : ContactRepository {

    private val logTag: String = ContactRepositoryImpl::class.java.simpleName
    /**
     * Holds at most 50 contacts keyed by uid. Callers get the cached instance itself, so changes
     * they make to it are seen by later findByUid calls even before saveContact runs.
     */
    private val contactCache: LruCache<String, DbContact> = LruCache(50)
    /**
     * Events are posted to this single background looper, so EventBus subscribers run after the
     * synchronized method has returned and in the order the events were posted. The thread is
     * started once and never stopped.
     */
    private val handler = Handler(HandlerThread("ContactRepositoryPoster").apply { start() }.looper)
    /**
     * The queries below are built lazily under the lock. They are only used through
     * forCurrentThread(), because a greenDAO Query belongs to the thread that built it.
     */
    private var idQuery: Query<DbContact>? = null
    private var searchQuery: Query<DbContact>? = null
    private var uidQuery: Query<DbContact>? = null
    private var aliasNameQuery: Query<DbContactAlias>? = null

    /**
     * Create the new default record sets and store them in the database
     * @param uid
     * @param alias
     * @param name
     * @param status
     * @param origin
     */
    @Synchronized
    override fun createContact(uid: String, alias: String, name: String, status: Int, origin: CsgContactOrigin): DbContact {
        // The card and picture are handed to their DAOs before being attached, and both are
        // attached before the contact goes to contactDao. deleteContact later relies on
        // profileCardId and profilePictureId.
        val newContact = DbContact(uid, origin).apply {
            setProfileCard(DbContactProfileCard().apply {
                preferredAlias = alias
                initialAlias = alias
                // The initial and preferred alias get the alias, while lastAlias gets the name.
                // findByName searches both InitialAlias and LastAlias, so either value finds the
                // contact.
                lastAlias = name
            }.also { profileCardDao.insert(it) })
            setProfilePicture(DbContactProfilePicture().also { profilePictureDao.insert(it) })
            contactStatus = status
            detailsFetch = true
            contactType = "2-way"
        }
        contactDao.insert(newContact)

        //Adding an alias for search any contact
        val newAlias = DbContactAlias(alias, newContact)
        // This alias row is what the alias-name query in addAlias and the alias LIKE clause in
        // findByName match against.
        contactAliasDao.insert(newAlias)

        contactCache.put(uid, newContact)

        val event = ContactCreatedEvent(newContact)
        // Posted only after the contact is cached, so a subscriber calling findByUid gets the same
        // instance.
        handler.post { eventBus.post(event) }

        // Dispatch created
        val service = CsgProvider.instance.contactService() as ContactServiceImpl
        // Unlike the EventBus event, this dispatch runs on the caller's thread while the
        // repository lock is still held.
        service.dispatchContactEvent(CsgContactEvent.CONTACT_CREATED, newContact)

        return newContact
    }

    /**
     * Get a {@link DbContact} which contains the uid passed in parameter
     * @param uid
     */
    @Synchronized
    override fun findByUid(uid: String?): DbContact? {
        // A null uid returns early because LruCache rejects null keys.
        if (uid == null) return null
        // Optimize for cache
        var result = contactCache.get(uid)
        if (result == null) {
            result = getUidQuery().forCurrentThread().run {
                setParameter(0, uid)
                unique()
            }
            // Misses are not cached, so a contact created later is still found by the query.
            if (result != null) {
                contactCache.put(uid, result)
            }
        }
        return result
    }

    /**
     * Return the cached query that finds a contact by uid
     */
    @Synchronized
    private fun getUidQuery(): Query<DbContact> {
        if (uidQuery == null) {
            val queryBuilder = contactDao.queryBuilder().apply {
                where(DbContactDao.Properties.Uid.eq(""))
            }
            uidQuery = queryBuilder.build()
        }
        return uidQuery!!
    }

    /**
     * Get the current setup profileCard or create the default if non-existent
     * @param contact
     */
    override fun getOrCreateProfileCard(contact: DbContact): DbContactProfileCard {
        var profileCard: DbContactProfileCard? = contact.profileCard
        if (profileCard == null) {
            val defaultAlias = contact.aliases[0].name
            profileCard = DbContactProfileCard().apply {
                this.preferredAlias = defaultAlias
                this.initialAlias = defaultAlias
            }
            profileCardDao.insert(profileCard)
            contact.setProfileCard(profileCard)
            contactDao.update(contact)
        }
        return profileCard
    }

    /**
     * Get all the contacts joined with their profile card, sorted by [DatabaseConstant.CONTACT_ORDER_BY]
     */
    @Synchronized
    override fun getAllContacts(): List<DbContact> {
        // T is the contact table. The inner join leaves out any contact that has no profile card
        // row.
        return contactDao.queryRaw(
            " INNER JOIN DB_CONTACT_PROFILE_CARD A ON T.${DbContactDao.Properties.ProfileCardId.columnName}" +
                " = A.${DbContactProfileCardDao.Properties.Id.columnName} ORDER BY ${DatabaseConstant.CONTACT_ORDER_BY}"
        )
    }

    /**
     * Return the profile picture of the [contact], if it does not exist create a new record set
     * @param contact
     */
    override fun getOrCreateProfilePicture(contact: DbContact): DbContactProfilePicture {
        var profilePicture: DbContactProfilePicture? = contact.profilePicture
        if (profilePicture == null) {
            profilePicture = DbContactProfilePicture()
            profilePictureDao.insert(profilePicture)
            contact.setProfilePicture(profilePicture)
            contactDao.update(contact)
        }
        return profilePicture
    }

    @Synchronized
    override fun saveContact(contact: DbContact?) {
        // A null contact is ignored. Otherwise the card and picture are created if missing, and
        // both are written before the contact itself.
        if (contact == null) return
        updateProfileCard(getOrCreateProfileCard(contact))
        updateProfilePicture(getOrCreateProfilePicture(contact))
        contactDao.update(contact)
        val uid = contact.uid
        if (uid != null) {
            // Replaces any older instance cached under this uid with the one just saved.
            contactCache.put(uid, contact)
        }
        notifyContactUpdated(contact)
    }

    /**
     * Post a {@link ContactUpdatedEvent} and dispatch the update to the contact service
     * @param contact
     */
    private fun notifyContactUpdated(contact: DbContact) {
        val event = ContactUpdatedEvent(contact)
        handler.post { eventBus.post(event) }

        // The EventBus event is posted even for a contact without a uid, but the service dispatch
        // is skipped.
        if (contact.uid != null) {
            // Dispatch updated
            val service = CsgProvider.instance.contactService() as ContactServiceImpl
            service.dispatchContactEvent(CsgContactEvent.CONTACT_UPDATED, contact)
            service.uidListeners.dispatch(contact.uid, service.toContactSelect(contact))
        }
    }

    /**
     * Get all the found flagged contacts. Look for the high-prioritised flag first.
     * @return
     */
    override fun getFlaggedContacts(): List<DbContact> {
        // 256 is the favourite flag
        val (highPriorityFav, standardFav) = synchronized(this) {
            Pair(getContactsByStatus(ContactsAgent.PINNED), getContactsByStatus(256))
        }

        return arrayListOf<DbContact>().apply {
            highPriorityFav?.let { addAll(it) }
            standardFav?.let { addAll(it) }
        }
    }

    /**
     * Return the cached query that finds a contact by id
     */
    @Synchronized
    private fun getIdQuery(): Query<DbContact> {
        if (idQuery == null) {
            val queryBuilder = contactDao.queryBuilder().apply {
                where(DbContactDao.Properties.Id.eq(0))
            }
            idQuery = queryBuilder.build()
        }
        return idQuery!!
    }

    /**
     * Return the cached query that finds an alias by name
     */
    @Synchronized
    private fun getAliasNameQuery(): Query<DbContactAlias> {
        if (aliasNameQuery == null) {
            val queryBuilder = contactAliasDao.queryBuilder().apply {
                where(DbContactAliasDao.Properties.Name.eq(0))
            }
            aliasNameQuery = queryBuilder.build()
        }
        return aliasNameQuery!!
    }

    /**
     * Return the contact name given the circumstances
     * @param contact
     * @return
     */
    private fun getDisplayName(contact: DbContact?): String? {
        var newName: String? = null
        val contactProfileCard = contact?.let { getOrCreateProfileCard(it) }
        if (contactProfileCard == null) {
            for (alias in contact!!.aliases) {
                val newAlias = alias.name
                if (!newAlias.matches("^\\d+$".toRegex())) {
                    newName = newAlias
                    break
                }
            }
        } else {
            newName = contactProfileCard.preferredAlias
        }
        return newName
    }

    /**
     * Clear the [status] flags of the [contact] and save it
     * @param contact
     * @param status
     */
    @Synchronized
    override fun updateStatus(contact: DbContact?, status: Int) {
        if (contact == null) return
        contact.setStatusBits(0, status)
        saveContact(contact)
    }

    override fun createContactFromRequest(uid: String, key: String, name: String): DbContact {
        // Both branches are the same except for the initial status passed to createContact.
        val newContact: DbContact = if (Uid.parse(uid) is GroupUid) {
            createContact(uid, key, name, 33, CsgContactOrigin.CONTACT_REQUEST)
        } else {
            createContact(uid, key, name, 1, CsgContactOrigin.CONTACT_REQUEST)
        }

        // Runs after createContact has released its lock and already dispatched CONTACT_CREATED.
        CsgProvider.instance.conversationsAgent().createConversation(newContact)
        return newContact
    }

    /**
     * Query a list of contacts by [status] using bitwise operation.
     * @param status
     */
    @Synchronized
    override fun getContactsByStatus(status: Int): List<DbContact>? {
        // A fresh query is built on every call because the status is written into the SQL text. It
        // matches contacts with any of the given bits: 320 (64|256) matches contacts with either
        // flag.
        return queryByStatus(status).list()
    }

    @Synchronized
    override fun updateStatusByUid(uid: String, status: Int) = updateStatus(findByUid(uid), status)

    /**
     * Find a [DbContact] by name using like query, [name] can be an alias, initialAlias or an lastAlias
     * @param name
     */
    @Synchronized
    override fun findByName(name: String): DbContact? {
        // The same value fills all three LIKE placeholders. It matches exactly unless the caller
        // includes % or _ wildcards.
        return getSearchQuery().forCurrentThread().run {
            setParameter(0, name)
            setParameter(1, name)
            setParameter(2, name)
            unique()
        }
    }

    /**
     * Find a [DbContact] by [id]
     * @param id
     */
    @Synchronized
    override fun findById(id: Long): DbContact? {
        return getIdQuery().forCurrentThread().run {
            setParameter(0, id)
            unique()
        }
    }

    /**
     * Create a Query for the 'like query'
     */
    @Synchronized
    override fun getSearchQuery(): Query<DbContact> {
        if (searchQuery == null) {
            // GROUP BY collapses the alias join to one row per contact, so a contact with several
            // matching aliases is returned once.
            val query = contactDao.queryRawCreate(
                " LEFT JOIN DB_CONTACT_ALIAS A ON A.${DbContactAliasDao.Properties.ContactId.columnName} = T.${DbContactDao.Properties.Id.columnName}" +
                    " LEFT JOIN DB_CONTACT_PROFILE_CARD P ON P.${DbContactProfileCardDao.Properties.Id.columnName} = T.${DbContactDao.Properties.ProfileCardId.columnName}" +
                    " WHERE A.${DbContactAliasDao.Properties.Name.columnName} LIKE ?" +
                    " OR P.${DbContactProfileCardDao.Properties.InitialAlias.columnName} LIKE ?" +
                    " OR P.${DbContactProfileCardDao.Properties.LastAlias.columnName} LIKE ?" +
                    " GROUP BY T.${DbContactDao.Properties.Id.columnName}",
                0, 1, 2
            )
            searchQuery = query
        }

        return searchQuery!!
    }

    /**
     * Destroy the keyRecord set for [contact] with all the major references that dependent to its existence
     * @param contact
     */
    override fun deleteContact(contact: DbContact) {
        synchronized(this) {
            // Keys, aliases, picture and card rows are removed before the contact row, and the
            // cache entry is dropped, all under the lock.
            contact.keys.forEach { contactKeyDao.delete(it) }
            contact.aliases.forEach { contactAliasDao.delete(it) }
            profilePictureDao.deleteByKey(contact.profilePictureId)
            profileCardDao.deleteByKey(contact.profileCardId)
            contactDao.delete(contact)
            contact.uid?.let { uid -> contactCache.remove(uid) }

            // Remove the PBX extensions of the contact
            val pbxRepository = CsgProvider.instance.storageAgent().pbxExtensionRepository as PbxExtensionRepositoryImpl
            val extensions = pbxRepository.findAllByUid(contact.uid)
            if (extensions != null && !extensions.isEmpty()) {
                for (extension in extensions) {
                    // Each extension is removed separately, so one failure does not keep the
                    // others from being removed.
                    try {
                        pbxRepository.dao.delete(extension)
                    } catch (e: Exception) {
                        // A failed removal does not stop the other ones
                    }
                }
            }

            // The deletion events are sent only after every row removal has been attempted.
            val event = ContactDeletedEvent(contact)
            handler.post { eventBus.post(event) }

            // Dispatch deleted
            val service = CsgProvider.instance.contactService() as ContactServiceImpl
            service.dispatchContactEvent(CsgContactEvent.CONTACT_DELETED, contact)
        }
    }

    /**
     * Update a specific profile card record
     * @param profileCard
     */
    @Synchronized
    override fun updateProfileCard(profileCard: DbContactProfileCard?) = profileCard?.let { profileCardDao.update(it) } ?: Unit

    /**
     * Update the profile picture
     * @param profilePicture
     */
    @Synchronized
    override fun updateProfilePicture(profilePicture: DbContactProfilePicture?) = profilePicture?.let { profilePictureDao.update(it) } ?: Unit

    /**
     * Save keys into a @contact record
     * @param contact
     * @param keyType
     * @param keyId
     * @param key
     */
    @Synchronized
    override fun saveKey(contact: DbContact, keyType: String, keyId: String, key: ByteArray) {
        val existingKey = contact.getKey(keyType)
        // An invalid archiver key returns before any write, so the previously stored key of this
        // type stays as it was.
        if (ArchiverUtils.isArchiveEnabled() && ArchiverUtils.isArchiver(contact) && !ArchiverUtils.isValidKey(key)) {
            Logger.log(ContactRepositoryImpl::class.java.name, "[handleKeyUp] Received invalid archiver key")
            ArchiverUtils.reportInvalidKey()
            return
        }

        // Each contact keeps at most one key per keyType. An existing key is overwritten in place
        // with a new date, id and bytes, and is unmarked for deletion.
        if (existingKey == null) {
            val newKey = DbContactKey().apply {
                keyCreationDate = Date()
                setContact(contact)
                this.keyType = keyType
                this.keyId = keyId
                this.key = key
                this.markedForDeletion = false
            }
            contactKeyDao.insert(newKey)
        } else {
            existingKey.setContact(contact)
            existingKey.keyCreationDate = Date()
            existingKey.keyId = keyId
            existingKey.key = key
            existingKey.markedForDeletion = false
            contactKeyDao.update(existingKey)
        }

        // Done after either branch so the contact's key list is reset after the write.
        contact.resetKeys()
    }

    /**
     * Remove the scoreboard key-gen setup on a @contact
     * @param contact
     */
    @Synchronized
    override fun removeScoreKey(contact: DbContact) {
        contact.getKey("score")?.let {
            contactKeyDao.delete(it)
            contact.resetKeys()
        }
    }

    /**
     * Add a new alias to the current contact
     * @param contact
     * @param alias
     */
    @Synchronized
    override fun addAlias(contact: DbContact, alias: String?) {
        // Only null is rejected here; callers such as setAliases drop empty strings themselves.
        if (alias == null) {
            Logger.log(logTag, "[addAlias] [Trying to add an empty alias. Operation aborted.]")
            return
        }
        val nameQuery = getAliasNameQuery()
        val existingAlias = nameQuery.forCurrentThread().run {
            setParameter(0, alias)
            unique()
        }

        // Alias names are looked up across all contacts. If any contact already owns this name,
        // nothing is written, not even the profile card update.
        if (existingAlias == null) {
            val newAlias = DbContactAlias(alias, contact)
            contactAliasDao.insert(newAlias)
            val profileCard = getOrCreateProfileCard(contact).also { it.initialAlias = alias }
            updateProfileCard(profileCard)
        }
    }

    /**
     * Set the list of aliases of a [contact]
     * @param contact
     * @param aliases
     */
    @Synchronized
    override fun setAliases(contact: DbContact, aliases: List<String>?) {
        // A null or all-empty list leaves the stored aliases alone and only resets the contact's
        // alias list.
        val aliasesToSet = arrayListOf<String>()

        // Parse the parameters
        aliases?.let { parameters ->
            parameters.iterator().forEach {
                if (!Utils.isEmpty(it)) {
                    aliasesToSet.add(it)
                }
            }
        }

        // Iterate parameters and add/remove aliases if missing into contact
        if (!(aliasesToSet.isEmpty())) {
            // Check if the aliases are the same
            if (Utils.haveSameElements(Collections2.transform(contact.aliases) { alias -> alias!!.name }, aliasesToSet)) {
                return
            }
            // Remove saved aliases
            contact.aliases?.forEach { contactAliasDao.delete(it) }
            // Set parameters on the contact
            aliasesToSet.forEach { if (!Utils.isEmpty(it)) addAlias(contact, it) }
        }
        contact.resetAliases()
    }

    @Synchronized
    override fun setStatusByUid(uid: String, status: Int) = setContactStatus(findByUid(uid), status)

    /**
     * Set the [status] flags on the [contact] and save it.
     * Setting the priority flag ([ContactsAgent.PINNED]) turns the other flagged contacts into favourites (256).
     * @param contact
     * @param status
     */
    @Synchronized
    override fun setContactStatus(contact: DbContact?, status: Int) {
        // A null contact, for example from a failed findByUid, is ignored.
        if (contact == null) return

        if (status == ContactsAgent.PINNED) {
            for (favourite in getFlaggedContacts()) {
                favourite.setStatusBits(0, ContactsAgent.PINNED)
                favourite.setStatusBits(256, 256)
                saveContact(favourite)
            }
            contact.setStatusBits(0, 256)
        } else if (status == 256) {
            contact.setStatusBits(0, ContactsAgent.PINNED)
        }

        contact.setStatusBits(status, status)
        saveContact(contact)
    }

    /**
     * Create a query for searching a contact by status with bitwise operator
     * @param status
     * @return
     */
    private fun queryByStatus(status: Int): Query<DbContact> {
        val queryBuilder = contactDao.queryBuilder().apply {
            where(WhereCondition.StringCondition("(" + DbContactDao.Properties.ContactStatus.columnName + " & " + status + ") != 0"))
        }
        return queryBuilder.build()
    }
}
