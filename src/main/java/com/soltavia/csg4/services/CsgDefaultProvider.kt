package com.soltavia.csg4.services

import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.api.CsgUrlProvider
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.modules.call.CsgCallBanner
import com.soltavia.csg4.services.applock.CsgPinLock
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.network.CsgHttpClientFactory
import com.soltavia.csg4.services.network.CsgHttpClientFactoryImpl
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.random_generator.CsgRandomGenerator
import com.soltavia.csg4.services.setting.CsgSettingService
import com.soltavia.csg4.services.setting.SettingServiceImpl
import com.soltavia.csg4.services.signalling.CsgSignalling
import com.soltavia.csg4.services.support.CsgSupportContactRepository
import com.soltavia.csg4.services.user_api.CsgUserApi
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.groups.GroupManager
import com.prireto.sc3.groups.GroupManagerImpl
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.presenters.UserApiManager
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.profile.UserProfileUpdater
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.utils.NotificationPoster
import com.prireto.sc3.webservices.messaging.MessageSyncManager
import com.prireto.sc3.webservices.messaging.MessagingAPI

import org.koin.core.KoinComponent
import org.koin.core.context.loadKoinModules
import org.koin.core.inject

/**
 * Base provider for the app's services, which are resolved lazily through Koin.
 * [initialize] must be called before the URL provider and the message sync manager are used.
 */
abstract class CsgDefaultProvider : KoinComponent {

    // Modules that have to be registered before any service below is resolved
    init {
        // Runs before the property initializers below, so the base definitions exist before
        // SettingServiceImpl and CsgHttpClientFactoryImpl are constructed and before any injected
        // property is first read.
        loadKoinModules(baseModule)
    }
    
    // Lazy delegation to Koin services
    private val imageOperations by inject<CsgImageOperations>()

    private val fileOperations by inject<CsgFileOperations>()

    private val randomGenerator by inject<CsgRandomGenerator>()

    private val userCryptoDetails by inject<UserCryptoDetails>()

    private val userApiManager by inject<UserApiManager>()

    private val permissionService by inject<CsgPermissionsService>()

    private val cryptoService by inject<CsgCryptoService>()

    private val connectionController by inject<CsgConnectionController>()

    private val bluetoothService by inject<BluetoothService>()

    private val userApi by inject<CsgUserApi>()

    /**
     * Constructed directly when the provider is created, not resolved through Koin, so each
     * provider instance holds its own.
     */
    private var settingService: CsgSettingService = SettingServiceImpl()

    private var httpClientFactory: CsgHttpClientFactory = CsgHttpClientFactoryImpl()

    private val callService by inject<CsgCallService>()

    private val userDetails by inject<CsgUserDetails>()

    private val httpClientHolder by inject<CsgHttpClientHolder>()

    private val vaultClient by inject<CsgVaultClient>()

    private val contactService by inject<CsgContactService>()

    private val attachmentService by inject<CsgAttachmentService>()

    private val messageService by inject<CsgMessageService>()

    private val messagingService by inject<CsgMessagingService>()

    private val signallingStack by inject<CsgSignalling>()

    private val storageAgent by inject<StorageAgent>()

    private val sendController by inject<CsgSendController>()

    private val conversationsAgent by inject<ConversationsAgent>()

    private val contactsAgent by inject<ContactsAgent>()

    private val groupService by inject<CsgGroupService>()

    private val conversationService by inject<CsgConversationService>()

    private val notificationPoster by inject<NotificationPoster>()

    private val pinLock by inject<CsgPinLock>()

    private val archiver by inject<Archiver>()

    private val userProfileUpdater by inject<UserProfileUpdater>()

    private val messagingAPI by inject<MessagingAPI>()

    private val callBanner by inject<CsgCallBanner>()

    private val supportContactRepository by inject<CsgSupportContactRepository>()

    /**
     * Assigned only in initialize. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var groupManager: GroupManager
    private lateinit var messageSyncManager: MessageSyncManager

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException. Only this class
     * can assign it.
     */
    lateinit var urlProvider: CsgUrlProvider
        private set

    var initialized: Boolean = false
        private set

    fun initialize() {
        // Injected properties resolve on first access, not at construction. A service defined only
        // in loggedModule fails to resolve if it is first read before this call.
        loadKoinModules(loggedModule)
        // Throws NullPointerException if no DAO session is available. In that case nothing after
        // this runs and initialized stays false.
        DBManager.getDaoSession()!!.initTables()

        urlProvider = CsgUrlProvider()
        groupManager = GroupManagerImpl()
        // This is the first read of messagingAPI, conversationsAgent and storageAgent, so they
        // resolve only after loggedModule is loaded and the tables are initialised. The two
        // storageAgent values are fetched once, here.
        messageSyncManager = MessageSyncManager(
            messagingAPI,
            conversationsAgent,
            storageAgent.msgReceived(),
            storageAgent.msgReaded()
        )

        // Set last, so it becomes true only when every step above completed without throwing.
        // Calling initialize again reloads loggedModule and replaces urlProvider, groupManager and
        // messageSyncManager with new instances.
        initialized = true
    }

    /**
     * Each accessor below resolves its service on first call and then returns the same instance
     * for the lifetime of this provider.
     */
    fun fileOperations(): CsgFileOperations {
        return fileOperations
    }

    fun randomGenerator(): CsgRandomGenerator {
        return randomGenerator
    }

    fun userApi(): CsgUserApi {
        return userApi
    }

    fun permissionService(): CsgPermissionsService {
        return permissionService
    }

    fun cryptoService(): CsgCryptoService {
        return cryptoService
    }

    fun connectionController(): CsgConnectionController {
        return connectionController
    }

    fun bluetoothService(): BluetoothService {
        return bluetoothService
    }

    fun callService(): CsgCallService {
        return callService
    }

    fun userDetails(): CsgUserDetails {
        return userDetails
    }

    fun httpClientHolder(): CsgHttpClientHolder {
        return httpClientHolder
    }

    fun contactService(): CsgContactService {
        return contactService
    }

    fun attachmentService(): CsgAttachmentService {
        return attachmentService
    }

    fun messageService(): CsgMessageService {
        return messageService
    }

    fun messagingService(): CsgMessagingService {
        return messagingService
    }

    fun signallingStack(): CsgSignalling {
        return signallingStack
    }

    fun storageAgent(): StorageAgent {
        return storageAgent
    }

    fun conversationsAgent(): ConversationsAgent {
        return conversationsAgent
    }

    fun contactsAgent(): ContactsAgent {
        return contactsAgent
    }

    fun groupService(): CsgGroupService {
        return groupService
    }

    fun conversationService(): CsgConversationService {
        return conversationService
    }

    fun pinLock(): CsgPinLock {
        return pinLock
    }

    fun archiver(): Archiver {
        return archiver
    }

    /**
     * Throws UninitializedPropertyAccessException until initialize has assigned the manager.
     */
    fun messageSyncManager(): MessageSyncManager {
        return messageSyncManager
    }

    fun messagingAPI(): MessagingAPI {
        return messagingAPI
    }

    fun userCryptoDetails(): UserCryptoDetails {
        return userCryptoDetails
    }

}
