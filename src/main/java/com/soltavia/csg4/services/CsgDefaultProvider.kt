/*
 * Wires the app's services into Koin and hands them out through one provider object. Building a
 * provider loads initialModule, whose singles cover storage, crypto, permissions and the user API.
 * The injected properties resolve only on first read, so each service is built by whichever caller
 * reads it first. Calling initialize() then loads loggedModule, prepares the database tables and
 * builds the URL provider, group manager and message sync manager, which their accessors need.
 * Every module entry goes through the reified definition helper, which runs a definition object
 * with the Koin scope and any parameters and casts the result to the requested type.
 */
package com.soltavia.csg4.services

import android.content.Context
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.groups.GroupManager
import com.prireto.sc3.groups.GroupManagerImpl
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.presenters.UserApiManager
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.profile.UserProfileUpdater
import com.prireto.sc3.rtstack.GSMCallService
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.utils.NotificationPoster
import com.prireto.sc3.utils.WakeLockController
import com.prireto.sc3.webservices.messaging.MessageSyncManager
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.soltavia.csg4.CsgCommonStrings
import com.soltavia.csg4.CsgCommonValidations
import com.soltavia.csg4.CsgConversationOperations
import com.soltavia.csg4.CsgCrashReporting
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgDispatchersImpl
import com.soltavia.csg4.CsgGlobalCoroutineScope
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.api.CsgUrlProvider
import com.soltavia.csg4.api.vault.CsgVaultClient
import com.soltavia.csg4.log.CsgFileLogger
import com.soltavia.csg4.modules.call.CsgCallBanner
import com.soltavia.csg4.modules.call.CsgProximitySensor
import com.soltavia.csg4.modules.messaging.CsgMessagingListDataSource
import com.soltavia.csg4.modules.messaging.CsgMessagingScrollPositionPersistence
import com.soltavia.csg4.modules.messaging.audio_messaging.CsgAudioPlayer
import com.soltavia.csg4.modules.messaging.audio_messaging.CsgAudioRecorder
import com.soltavia.csg4.modules.messaging.helpers.CsgMessagingActivityResultProcessor
import com.soltavia.csg4.modules.messaging.helpers.CsgMessagingIntentCreator
import com.soltavia.csg4.modules.messaging.presenters.CsgAudioMessagingPresenter
import com.soltavia.csg4.modules.messaging.presenters.CsgMessageReadStateUpdaterFactory
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingScrollPresenter
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingSelectionPresenter
import com.soltavia.csg4.modules.messaging.presenters.CsgPlayableAudioFileLoader
import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.app_details.CsgAppDetailsImpl
import com.soltavia.csg4.services.application.CsgApplicationEventHandler
import com.soltavia.csg4.services.applock.CsgPinLock
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.attachment.CsgAttachmentExportCommand
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.attachment.CsgAudioOperations
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.services.call.CsgCallActivityStarter
import com.soltavia.csg4.services.call.CsgCallHelper
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.metrics.CsgCallMetricReportFactory
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.database.CsgDbManager
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.soltavia.csg4.services.network.CsgHttpClientFactory
import com.soltavia.csg4.services.network.CsgHttpClientFactoryImpl
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.private_storage.CsgPrivateStorageService
import com.soltavia.csg4.services.push.CsgPushService
import com.soltavia.csg4.services.push.CsgPushTokenRepository
import com.soltavia.csg4.services.random_generator.CsgRandomGenerator
import com.soltavia.csg4.services.setting.CsgSettingService
import com.soltavia.csg4.services.setting.SettingServiceImpl
import com.soltavia.csg4.services.signalling.CsgSignalling
import com.soltavia.csg4.services.support.CsgSupportContactRepository
import com.soltavia.csg4.services.system_details.CsgSystemDetails
import com.soltavia.csg4.services.user_api.CsgAuthenticator
import com.soltavia.csg4.services.user_api.CsgUserApi
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.video_transcoding.CsgVideoTranscoder
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.utils.CsgApplicationController
import com.soltavia.csg4.utils.CsgStringProvider
import com.soltavia.csg4.utils.CsgStringProviderImpl
import com.soltavia.csg4.utils.CsgSystemProperties
import com.soltavia.csg4.utils.CsgWifiLockController
import org.koin.core.KoinComponent
import org.koin.core.context.loadKoinModules
import org.koin.core.inject
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Base provider for the app's services, which are resolved lazily through Koin.
 * [initialize] must be called before the URL provider and the message sync manager are used.
 */
abstract class CsgDefaultProvider : KoinComponent {

    // Modules that have to be registered before any service below is resolved
    init {
        // baseModule is the same object as initialModule, so this makes the initialModule types
        // resolvable; types defined in loggedModule stay unresolvable through this provider until
        // initialize() loads that module.
        loadKoinModules(baseModule)
    }
    
    // Lazy delegation to Koin services
    private val imageOperations by inject<CsgImageOperations>()

    /**
     * Each inject delegate looks its type up once, on first read, and keeps that instance; because
     * the definitions are Koin singles, every provider object reading them gets the same one.
     */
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
     * Built directly when the provider is constructed rather than through Koin, so it is ready
     * without initialize() and belongs to this provider object, not to the Koin container.
     */
    private var settingService: CsgSettingService = SettingServiceImpl()

    /**
     * Like settingService, a plain instance owned by this provider and usable before initialize().
     */
    private var httpClientFactory: CsgHttpClientFactory = CsgHttpClientFactoryImpl()

    /**
     * From here down to supportContactRepository, every injected type except CsgCallBanner is
     * defined in loggedModule, which only initialize() loads, so read these only after
     * initialize(); the properties above come from initialModule.
     */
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

    /**
     * Defined in initialModule, unlike its neighbours, so it resolves as soon as the provider
     * exists.
     */
    private val callBanner by inject<CsgCallBanner>()

    private val supportContactRepository by inject<CsgSupportContactRepository>()

    /**
     * Assigned only by initialize(); reading this or messageSyncManager earlier throws
     * UninitializedPropertyAccessException, and groupManager() and messageSyncManager() pass that
     * exception on.
     */
    private lateinit var groupManager: GroupManager
    private lateinit var messageSyncManager: MessageSyncManager

    /**
     * Public to read but assigned only in initialize(); reading it first throws
     * UninitializedPropertyAccessException, which checking initialized lets a caller avoid.
     */
    lateinit var urlProvider: CsgUrlProvider
        private set

    /**
     * Turns true only after every step of initialize() has finished, so a throw partway, such as
     * from a missing DAO session, leaves it false.
     */
    var initialized: Boolean = false
        private set

    /**
     * Order matters: loggedModule must be registered before the properties read below resolve,
     * since storageAgent, messagingAPI, conversationsAgent and messagingService are all defined
     * there.
     */
    fun initialize() {
        loadKoinModules(loggedModule)
        // The !! throws NullPointerException when DBManager has no DAO session, aborting
        // initialize() after loggedModule is loaded but before any lateinit field is set.
        DBManager.getDaoSession()!!.initTables()

        // Each call builds fresh instances, so a second initialize() replaces urlProvider and
        // groupManager with new ones.
        urlProvider = CsgUrlProvider()
        groupManager = GroupManagerImpl()
        // Koin 2.1 can create a single twice when two threads first ask for it at once; the chat
        // lists listen to this instance's item events, which the sync and send threads emit.
        messagingService
        // The sync manager receives what storageAgent's msgReceived() and msgRead() return at this
        // moment; reading storageAgent here also triggers its first resolution from loggedModule.
        messageSyncManager = MessageSyncManager(
            messagingAPI,
            conversationsAgent,
            storageAgent.msgReceived(),
            storageAgent.msgRead()
        )

        initialized = true
    }

    /**
     * Returns the directly built instance, which exists from construction on.
     */
    fun settingService(): CsgSettingService {
        return settingService
    }

    fun httpClientFactory(): CsgHttpClientFactory {
        return httpClientFactory
    }

    /**
     * Throws until initialize() has run, as it returns the lateinit field unchecked.
     */
    fun groupManager(): GroupManager {
        return groupManager
    }

    fun fileOperations(): CsgFileOperations {
        return fileOperations
    }

    fun randomGenerator(): CsgRandomGenerator {
        return randomGenerator
    }

    /**
     * Backed by initialModule's definition, so it works right after construction, unlike most
     * accessors below, which need loggedModule.
     */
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

    /**
     * Returns the same delegate that initialize() reads early, so after initialize() no first-time
     * resolution happens here.
     */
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

    fun notificationPoster(): NotificationPoster {
        return notificationPoster
    }

    fun archiver(): Archiver {
        return archiver
    }

    /**
     * Throws UninitializedPropertyAccessException until initialize() has assigned the field.
     */
    fun messageSyncManager(): MessageSyncManager {
        return messageSyncManager
    }

    fun messagingAPI(): MessagingAPI {
        return messagingAPI
    }

    /**
     * Backed by initialModule's UserCryptoDetails single, so this works before initialize().
     */
    fun userCryptoDetails(): UserCryptoDetails {
        return userCryptoDetails
    }

}

/**
 * Each single is built lazily on its first get() and then shared for the life of the Koin
 * container.
 */
@Suppress("unused")
val applicationModule = module {
    // The provider never loads this module itself, so these singles resolve only once
    // applicationModule has been registered with Koin; initialModule's CsgGlobalCoroutineScope
    // relies on that.
    single { CsgApplicationController() }
    single { CsgFileLogger() }
    // The type argument binds the single to the CsgStringProvider interface, so callers inject
    // that interface rather than the Impl class.
    single<CsgStringProvider> { CsgStringProviderImpl() }
    // One shared set of dispatchers, so classes take CsgDispatchers instead of touching
    // Dispatchers directly.
    single<CsgDispatchers> { CsgDispatchersImpl() }
    single { CsgCommonStrings() }
    single { CsgGlobalStorage() }
    single { CsgPushTokenRepository() }
    single<CsgAppDetails> { CsgAppDetailsImpl() }
    single { CsgCrashReporting() }
}

/**
 * The provider loads this module before its injected properties are first read.
 */
@Suppress("unused")
val initialModule = module {
    single { CsgDbManager() }
    single { CsgSystemProperties() }
    // definition<T> runs the named definition object with this scope and an empty parameter list
    // and casts its result to T, so a definition returning the wrong type fails only when the
    // single is first resolved.
    single { definition<CsgConnectionController>(InitialConnectionControllerDefinition) }
    single { definition<CsgRandomGenerator>(InitialRandomGeneratorDefinition) }
    single { definition<CsgAuthenticator>(InitialAuthenticatorDefinition) }
    single { definition<CsgPermissionsService>(InitialPermissionsServiceDefinition) }
    single { definition<CsgImageOperations>(InitialImageOperationsDefinition) }
    single { definition<CsgFileOperations>(InitialFileOperationsDefinition) }
    single { definition<CsgVideoTranscoder>(InitialVideoTranscoderDefinition) }
    single { CsgAudioOperations() }
    single { UserCryptoDetails() }
    single { CsgNavigationIntents() }
    single { GSMCallService() }
    single { CsgProximitySensor() }
    single { WakeLockController() }
    single { BluetoothService() }
    // The dispatchers come from applicationModule. Resolution is lazy, so definitions in other
    // modules only need to be loaded before the first get(), not declared first.
    single { CsgGlobalCoroutineScope() }
    // Bound to the CsgCryptoService interface, which is the type the provider injects.
    single<CsgCryptoService> { CryptoServiceImpl() }
    single { CsgWifiLockController() }
    single { definition<CsgCallBanner>(InitialCallBannerDefinition) }
    single { definition<UserApiManager>(InitialUserApiManagerDefinition) }
    single { definition<CsgPrivateStorageService>(InitialPrivateStorageServiceDefinition) }
    single { definition<CsgPrivateStorage>(InitialPrivateStorageDefinition) }
    single { definition<CsgUserApi>(InitialUserApiDefinition) }
}

/**
 * A second name for the same module object, not a copy; the provider's init loads exactly
 * initialModule's definitions through it.
 */
val baseModule = initialModule

/**
 * CsgDefaultProvider.initialize() loads this module after construction has already loaded
 * initialModule, so both sets of definitions are present from then on.
 */
val loggedModule = module {
    single { definition<StorageAgent>(LoggedStorageAgentDefinition) }
    // Some entries pass a definition's instance property and others an object directly; either way
    // the value must be a (Scope, DefinitionParameters) -> Any function for definition<T> to
    // accept it.
    single { definition<ConversationsAgent>(ConversationsAgentDefinition.instance) }
    single { definition<CsgSendController>(CsgSendControllerDefinition.instance) }
    single { definition<CsgPinLock>(CsgPinLockFactory) }
    single { definition<CsgUserDetails>(UserDetailsImplFactory) }
    single { definition<CsgAttachmentService>(AttachmentServiceImplFactory) }
    single { definition<CsgVaultClient>(CsgVaultClientFactory) }
    single { definition<CsgConversationService>(ConversationServiceImplFactory) }
    single { definition<CsgContactService>(ContactServiceImplFactory) }
    single { definition<CsgMessagingService>(LoggedMessagingServiceDefinition) }
    single { definition<CsgMessageService>(LoggedMessageServiceDefinition) }
    // factory builds a new instance on every get(), so each caller gets its own data source and
    // presenters with no state shared between screens. The parameterised ones take theirs from
    // parametersOf(...).
    factory { definition<CsgMessagingListDataSource>(LoggedMessagingListDataSourceDefinition, it) }
    // With no it argument, this factory calls its definition with an empty parameter list, so
    // values a caller passes through parametersOf are not forwarded.
    factory { definition<CsgMessagingActivityResultProcessor>(LoggedActivityResultProcessorDefinition) }
    // Forwards the caller's parametersOf values as it; a get() that passes none gives the
    // definition an empty list.
    factory { definition<CsgMessagingScrollPresenter>(LoggedMessagingScrollPresenterDefinition, it) }
    factory { definition<CsgAudioMessagingPresenter>(LoggedAudioMessagingPresenterDefinition, it) }
    factory { definition<CsgMessagingSelectionPresenter>(LoggedMessagingSelectionPresenterDefinition, it) }
    // A factory, so each get() yields a new report factory rather than one shared across calls.
    factory { definition<CsgCallMetricReportFactory>(CsgCallMetricReportFactoryDefinition.instance) }
    // A single: every inject<CsgCallService>(), including the provider's callService property,
    // gets the one instance once it is built.
    single { definition<CsgCallService>(CallServiceDefinition.instance) }
    single { definition<CsgGroupService>(CsgGroupServiceDefinition.instance) }
    single { definition<CsgSendRequestFactory>(CsgSendRequestFactoryDefinition.instance) }
    single { definition<Archiver>(ArchiverDefinition.instance) }
    single { definition<CsgCommonValidations>(CsgCommonValidationsDefinition.instance) }
    single { definition<CsgMessagingScrollPositionPersistence>(CsgMessagingScrollPositionPersistenceDefinition.instance) }
    single { definition<CsgMediaOperations>(CsgMediaOperationsDefinition.instance) }
    single { definition<CsgConversationOperations>(CsgConversationOperationsDefinition.instance) }
    single { definition<CsgMessagingIntentCreator>(CsgMessagingIntentCreatorDefinition.instance) }
    single { definition<CsgAudioRecorder>(CsgAudioRecorderDefinition.instance) }
    single { definition<CsgAudioPlayer>(CsgAudioPlayerDefinition.instance) }
    // This MessagingAPI single is both what initialize() hands to MessageSyncManager and what
    // messagingAPI() returns, so the two share one instance.
    single { definition<MessagingAPI>(MessagingApiDefinition.instance) }
    single { definition<CsgPushService>(CsgPushServiceImplDefinition.instance) }
    single { definition<CsgApplicationEventHandler>(ApplicationEventHandlerImplDefinition.instance) }
    // A factory, so each get() produces its own export command object.
    factory { definition<CsgAttachmentExportCommand>(CsgAttachmentExportCommandDefinition.instance) }
    single { definition<NotificationPoster>(NotificationPosterDefinition.instance) }
    single { definition<CsgPlayableAudioFileLoader>(CsgPlayableAudioFileLoaderDefinition.instance) }
    single { definition<CsgMessageReadStateUpdaterFactory>(CsgMessageReadStateUpdaterFactoryDefinition.instance) }
    single { definition<CsgSignalling>(SignallingImplFactory) }
    single { definition<UserProfileUpdater>(UserProfileUpdaterFactory) }
    single { definition<CsgCallActivityStarter>(CallActivityStarterFactory) }
    single { definition<ContactsAgent>(ContactsAgentFactory) }
    single { definition<CsgCallHelper>(CsgCallHelperFactory) }
    single { definition<CsgSupportContactRepository>(CsgSupportContactRepositoryFactory) }
    // Backs the provider's httpClientHolder property, which is therefore usable only after
    // initialize() has loaded this module.
    single { definition<CsgHttpClientHolder>(CsgHttpClientHolderFactory) }
    single { definition<CsgSystemDetails>(CsgSystemDetailsImplFactory) }
}

/**
 * Builds a module line's instance with the definition object written for it.
 */
private inline fun <reified T> Scope.definition(
    definition: (Scope, DefinitionParameters) -> Any,
    parameters: DefinitionParameters = parametersOf()
): T = definition(this, parameters) as T
