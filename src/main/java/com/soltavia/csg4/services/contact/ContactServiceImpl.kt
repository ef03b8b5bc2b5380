package com.soltavia.csg4.services.contact

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.api.vault.CsgVaultDownloadResult
import com.soltavia.csg4.modules.contact_select.CsgContactSelect
import com.soltavia.csg4.modules.contacts.CsgContactItem
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.utils.CsgContactUtils
import com.prireto.sc3.MainApplication
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.groups.GroupDirectionEnum
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactDao
import com.prireto.sc3.storage.dao.DbContactProfilePicture
import com.prireto.sc3.storage.dao.DbContactProfilePictureDao
import com.prireto.sc3.storage.repository.ContactRepository
import com.prireto.sc3.utils.ArchiverUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.regex.Pattern
import kotlin.coroutines.CoroutineContext

/**
 * A service for the management of contacts.
 *
 * @property storageAgent The injected [StorageAgent].
 * @property contactsAgent The injected [ContactsAgent].
 */
class ContactServiceImpl :
    CoroutineScope,
    KoinComponent,
    CsgContactService {
    private val dispatchers: CsgDispatchers by inject()
    /**
     * This initializer forces the lazy injection when the object is built, and every coroutine
     * started by launch shares this one SupervisorJob, so one that fails doesn't cancel the later
     * ones.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + SupervisorJob()
    val storageAgent: StorageAgent by inject()
    /**
     * This initializer reads storageAgent during construction, so StorageAgent must already be
     * resolvable from Koin when this service is created.
     */
    private val contactRepository: ContactRepository = storageAgent.contactRepository
    val contactsAgent: ContactsAgent by inject()
    val uidListeners = CsgEventDispatcher<String, CsgContact>()
    private val eventListeners = CsgEventDispatcher<CsgContactEvent, CsgContact>()
    private val vaultClient: CsgVaultClient by inject()
    private val applicationContext: Context by inject()

    /**
     * Finds a contact by user ID.
     *
     * @param uid The user ID of the contact; if null will return null.
     * @return The found contact, or null if a contact with this user ID was not found.
     */
    override fun findByUid(uid: String?): CsgContact? =
        uid?.let {
            // A null uid returns null without touching the repository.
            contactRepository.findByUid(it)?.let { dbContact -> toContactSelect(dbContact) }
        }

    /**
     * Finds a contact based on an associated conversation.
     *
     * @param conversationId The ID of the conversation the contact is a recipient of.
     * @return The found contact, or null if the conversation does not exist, or a contact associated
     * with this conversation was not found.
     */
    override fun findByConversationId(conversationId: Long): CsgContact? =
        storageAgent.conversationDao.load(conversationId)?.let {
            // Either lookup can come back empty, and then the result is null.
            storageAgent.contactDao.load(it.contactId)?.let { dbContact -> toContactSelect(dbContact) }
        }

    /**
     * Removes a contact based on its user ID.
     *
     * @param uid The user ID of the contact to delete.
     */
    override fun deleteContact(uid: String) {
        // An unknown uid throws.
        val contact = contactRepository.findByUid(uid)!!
        CsgProvider.instance.storageAgent().contactRepository.deleteContact(contact)
    }

    /**
     * Pins a contact based on a contact uid.
     *
     * @param uid The user ID of the contact to pin.
     */
    override fun pinContact(uid: String) {
        contactsAgent.pin(contactRepository.findByUid(uid))
    }

    /**
     * Unpins a contact based on a contact uid.
     *
     * @param uid The user ID of the contact to unpin.
     */
    override fun unpinContact(uid: String) {
        contactsAgent.unpin(contactRepository.findByUid(uid))
    }

    /**
     * Hides a contact based on a contact uid.
     *
     * @param uid The user ID of the contact to hide.
     */
    override fun hideContact(uid: String) {
        // Unlike pin and unpin, hiding passes the uid directly instead of loading the DbContact
        // first.
        contactsAgent.hide(uid)
    }

    /**
     * Gets a contact by their row ID in the DB.
     *
     * @param contactId The contact ID to find.
     * @return A [CsgContact] instance if found, or `null` if not existing.
     */
    override fun findContactById(contactId: Long): CsgContact? =
        storageAgent.contactDao.load(contactId)?.let { toContactSelect(it) }

    /**
     * Converts a [DbContact] to a [CsgContactSelect] model object, including its profile card
     * and profile picture data.
     *
     * @return A [CsgContactSelect] object with related data denested.
     */
    override fun toContactSelect(dbContact: DbContact): CsgContactSelect {
        val contactFlags = dbContact.contactStatus
        val contact = CsgContactSelect()

        // Each conversion does its own profile card and picture lookups, so converting a list
        // costs two lookups per contact.
        val profileCard = contactRepository.getOrCreateProfileCard(dbContact)

        val picture = contactRepository.getOrCreateProfilePicture(dbContact)
        contact.id = dbContact.id

        // Find which alias is better for display/account:
        // 1. Use the last e-mail alias.
        // 2. If not available, the first alias, or an empty string when there is none.
        val aliases = dbContact.aliases.map { it.name }
        contact.aliases = aliases
        contact.primaryAlias = if (aliases.isEmpty()) "" else aliases.lastOrNull {
            val context = MainApplication.getContext()
            Pattern.compile(
                String.format(
                    "^%s@%s$",
                    context.getString(R.string.rule_email_local),
                    context.getString(R.string.rule_email_regex_domain_part_any)
                ),
                Pattern.CASE_INSENSITIVE
            )
                .matcher(it)
                .matches()
        } ?: aliases.first()
        contact.uid = dbContact.uid
        // Missing names become empty strings, so later code such as the display-name sort never
        // sees null.
        contact.firstName = profileCard.getFirstName() ?: ""
        contact.lastName = profileCard.getLastName() ?: ""
        contact.displayName = profileCard.getDisplayName() ?: ""

        contact.profileImageUri = picture.profileImageUri
        contact.profileImageHash = picture.profileImageHash
        contact.profileImageKeyMaterial = picture.profileImageKeyMaterial

        // A null or empty key list gives a null public key; otherwise the first key's public key
        // is used.
        contact.publicKey =
            if (dbContact.keys?.isEmpty() == false) dbContact.keys[0].key else null

        // Get flags from contact
        contact.isRegularContact = (contactFlags and ContactsAgent.LISTED) != 0
        contact.isPeerVerified = (contactFlags and CsgGroupService.GROUP_STATUS) != 0
        contact.isOnline = (contactFlags and 128) == 0
        contact.isPendingVideoCall = (contactFlags and ContactsAgent.PINNED) != 0
        // Bit 0x100 (256) of the flags marks an external contact; other bits don't affect this
        // value.
        contact.isExternalContact = (contactFlags and 0x100) != 0
        contact.isImportant = (contactFlags and ContactsAgent.PINNED) != 0
        contact.isGroup = (contactFlags and CsgGroupService.GROUP_STATUS) != 0
        contact.state = dbContact.state ?: 0
        contact.contactDirection = dbContact.contactDirection

        // Compute derived flags
        contact.isTwoWay =
            dbContact.contactDirection != GroupDirectionEnum.ONE_WAY_GROUP.mode
        // isTwoWay is true for any direction other than one-way group mode. Video calling needs
        // that, the support_video_call resource, and isPeerVerified being false.
        contact.canVideoCall =
            contact.isTwoWay && applicationContext.resources
                .getBoolean(R.bool.support_video_call) &&
                !contact.isPeerVerified
        return contact
    }

    /**
     * Downloads missing profile pictures for all contacts in the database.
     * This method runs the download operations in a background coroutine.
     */
    override fun downloadMissingProfilePictures() {
        // This returns at once and the query runs on the IO dispatcher. Each download starts its
        // own coroutine, so this loop doesn't wait for them.
        launch {
            val builder = contactRepository.contactDao.queryBuilder()
            builder.join(DbContactDao.Properties.ProfilePictureId, DbContactProfilePicture::class.java)
                .where(DbContactProfilePictureDao.Properties.ProfileImageDownloadUri.isNotNull())
                .where(DbContactProfilePictureDao.Properties.ProfileImageUri.isNull())
            builder.build().forCurrentThread().list().forEach { contact ->
                val contactProfilePicture = contactRepository.getOrCreateProfilePicture(contact)
                // Contacts lacking either the download URI or the auth token are skipped.
                if (contactProfilePicture.profileImageDownloadUri != null && contactProfilePicture.authToken != null) {
                    contactProfilePicture.profileImageDownloadUri?.let { downloadUri ->
                        contactProfilePicture.authToken?.let { authToken ->
                            downloadProfilePicture(
                                downloadUri,
                                authToken,
                                contact.id
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds listener for receiving updates for a specific contact, by their contact UID.
     *
     * @param uid UID of the contact for which to listen for changes.
     * @param listener Listener invoked with a [CsgContact] instance that has changed.
     */
    override fun addContactListener(
        uid: String,
        listener: (CsgContact) -> Unit
    ) = uidListeners.addListener(uid, listener)

    /**
     * Adds listener for receiving contact events.
     *
     * @param event The [CsgContactEvent] for which we want to be listening.
     * @param listener invoked with a [CsgContact] instance that has changed.
     */
    override fun addEventListener(
        event: CsgContactEvent,
        listener: (CsgContact) -> Unit
    ) = eventListeners.addListener(event, listener)

    /**
     * Dispatches a contact event to its listeners.
     *
     * @param event [CsgContactEvent] that happened.
     * @param contact [DbContact] instance concerned by the event.
     */
    fun dispatchContactEvent(event: CsgContactEvent, contact: DbContact) =
        eventListeners.dispatch(event, toContactSelect(contact))

    /**
     * Clears the profile picture for a given contact.
     * If the profile picture is stored locally as a file, it will be deleted from the filesystem.
     *
     * @param contactId The ID of contact.
     */
    override fun clearProfilePicture(contactId: Long) {
        val contact = contactRepository.findById(contactId)
        contact?.let {
            val profilPicture = contactRepository.getOrCreateProfilePicture(it)
            if (profilPicture != null) {
                // The stored value is a file URI, as written by downloadProfilePicture through
                // Uri.fromFile, and only its path is used. An empty or null URI skips the file
                // deletion, but the fields are still cleared.
                if (!TextUtils.isEmpty(profilPicture.profileImageUri)) {
                    val uri = URI.create(profilPicture.profileImageUri)
                    val file = File(uri.path)
                    if (file.exists()) {
                        file.delete()
                    }
                }

                // Clearing the download URI as well means downloadMissingProfilePictures skips
                // this contact, since it needs a non-null download URI.
                profilPicture.profileImageDownloadUri = null
                profilPicture.profileImageUri = null
                profilPicture.profileImageData = null

                contactRepository.updateProfilePicture(profilPicture)
            }
        }
    }

    /**
     * Removes the listener previously added via call to [addContactListener].
     *
     * @param uid UID of the contact for which to remove the listener.
     * @param listener The listener previously added (same reference) to stop receiving updates.
     */
    override fun removeContactListener(
        uid: String,
        listener: (CsgContact) -> Unit
    ) = uidListeners.removeListener(uid, listener)


    /**
     * Removes the listener previously added via call to [addEventListener].
     *
     * @param event Event that was listened for.
     * @param listener The listener previously added (same reference) to stop receiving updates.
     */
    override fun removeEventListener(
        event: CsgContactEvent,
        listener: (CsgContact) -> Unit
    ) = eventListeners.removeListener(event, listener)

    /**
     * This counts with the same filter string as loadContactItems but passes no limit or offset.
     */
    override fun countContacts(filterString: String): Long =
        CsgContactLoader(storageAgent.contactDao.database, null, null, filterString).count().toLong()

    /**
     * Limit and offset are passed through to the loader for paging through the filtered contacts.
     */
    override fun loadContactItems(limit: Int, offset: Int, filterString: String): List<CsgContactItem> =
        CsgContactLoader(storageAgent.contactDao.database, limit, offset, filterString).execute()

    /**
     * Downloads the profile picture for a specific contact from the vault and stores the URI of
     * the downloaded file in the contact's profile picture.
     *
     * @param downloadUri The URI of the profile picture to download.
     * @param authToken The authentication token required for the download.
     * @param contactId The ID of the contact whose profile picture is being updated.
     */
    override fun downloadProfilePicture(downloadUri: String, authToken: String, contactId: Long) {
        launch {
            // Each contact has one fixed target file, so contact 42 downloads to "42.enc" and a
            // later download for it writes to the same path.
            val cacheDirectory = File(CsgPaths.getProfilePicturesDir(), "$contactId.enc")
            val result = vaultClient.download(contactId, downloadUri, authToken, cacheDirectory)
            // Only an OK result records the URI; any other result leaves the stored picture
            // unchanged.
            if (result == CsgVaultDownloadResult.OK) {
                val contact = contactRepository.findById(contactId)!!
                val profilePicture = contactRepository.getOrCreateProfilePicture(contact)
                val uri =
                    Uri.fromFile(cacheDirectory).toString()
                profilePicture.profileImageUri = uri
                contactRepository.saveContact(contact)
            }
        }
    }

    /**
     * Retrieves the contacts accepted by [CsgContactUtils.matchesFilter], sorted by display name.
     *
     * @param includeSelf Flag passed on to the contact filter.
     * @param filter An optional filter string passed on to the contact filter.
     * @return A list of CsgContactSelect objects matching the specified criteria.
     */
    override fun getContactSelectList(includeSelf: Boolean, filter: String?): List<CsgContactSelect> =
        DBManager.getDaoSession()!!.dbContactDao.queryBuilder()
            .where(DbContactDao.Properties.Uid.isNotNull())
            .apply {
                // The extra uid condition is added only when an account UID is known; without one,
                // only the first condition applies.
                if (ArchiverUtils.hasAccountUid()) {
                    where(DbContactDao.Properties.Uid.notEq(ArchiverUtils.getAccountUid()))
                }
                build().forCurrentThread()
            }
            .build()
            .list()
            ?.filter { contact ->
                CsgContactUtils.matchesFilter(contact, includeSelf, filter)
            }
            ?.map { toContactSelect(it) }
            ?.sortedBy { it.displayName.lowercase(Locale.getDefault()) } ?: mutableListOf()


}
