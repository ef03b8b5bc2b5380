package com.soltavia.csg4.services

import com.soltavia.csg4.CsgCommonStrings
import com.soltavia.csg4.CsgCommonValidations
import com.soltavia.csg4.CsgConversationOperations
import com.soltavia.csg4.CsgCrashReporting
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgGlobalCoroutineScope
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.api.CsgSendController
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
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.database.CsgDbManager
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.private_storage.CsgPrivateStorageService
import com.soltavia.csg4.services.push.CsgPushService
import com.soltavia.csg4.services.push.CsgPushTokenRepository
import com.soltavia.csg4.services.random_generator.CsgRandomGenerator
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
import com.soltavia.csg4.utils.CsgSystemProperties
import com.soltavia.csg4.utils.CsgWifiLockController
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.conversations.ConversationsAgent
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.presenters.UserApiManager
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.profile.UserProfileUpdater
import com.prireto.sc3.rtstack.GSMCallService
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.utils.NotificationPoster
import com.prireto.sc3.utils.WakeLockController
import com.prireto.sc3.webservices.messaging.MessagingAPI

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Every androidContext() call here needs Koin to have been started with an Android context, or
 * resolving the definition fails. Each single is built lazily on its first get() and then shared
 * for the life of the Koin container.
 */
@Suppress("unused")
val applicationModule = module {
    single { CsgApplicationController(androidContext()) }
    single { CsgFileLogger(androidContext()) }
    single { CsgStringProvider(androidContext()) }
    // One shared set of dispatchers, so classes take CsgDispatchers instead of touching
    // Dispatchers directly. Unconfined runs on the caller's thread until the first suspension
    // point.
    single<CsgDispatchers> {
        object : CsgDispatchers {
            override val main: CoroutineDispatcher = Dispatchers.Main
            override val io: CoroutineDispatcher = Dispatchers.IO
            override val default: CoroutineDispatcher = Dispatchers.Default
            override val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
        }
    }
    single { CsgCommonStrings(androidContext()) }
    single { CsgGlobalStorage(androidContext(), get()) }
    single { CsgPushTokenRepository(get(), get(), get()) }
    single { CsgAppDetails(androidContext()) }
    single { CsgCrashReporting(get()) }
}

@Suppress("unused")
val initialModule = module {
    single { CsgDbManager(androidContext()) }
    single { CsgSystemProperties(androidContext()) }
    single { CsgConnectionController(androidContext()) }
    single { CsgRandomGenerator(get()) }
    single { CsgAuthenticator(get(), get(), get()) }
    single {
        CsgPermissionsService(androidContext())
    }
    single { CsgImageOperations(get(), get()) }
    single<CsgFileOperations> { CsgFileOperations(androidContext(), get()) }
    single { CsgVideoTranscoder(androidContext()) }
    single<CsgAudioOperations> {
        CsgAudioOperations(get(), get())
    }
    single { UserCryptoDetails(get()) }
    single {
        CsgNavigationIntents(
            androidContext(),
            get()
        )
    }
    single { GSMCallService(androidContext()) }
    single { CsgProximitySensor(androidContext()) }
    single { WakeLockController(get()) }
    single { BluetoothService(androidContext(), get()) }
    // The dispatchers come from the single above. Resolution is lazy, so definitions in other
    // modules only need to be loaded before the first get(), not declared first.
    single { CsgGlobalCoroutineScope(appScope = get(), dispatchers = get()) }
    single { CsgCryptoService(dispatchers = get(), globalScope = get()) }
    single { CsgWifiLockController(androidContext()) }
    // get() resolves by type; the Application/Context registered through androidContext at
    // start-up satisfies it, since no definition in these modules provides one.
    single { CsgCallBanner(application = get()) }
    single { UserApiManager(applicationContext = get()) }
    single {
        CsgPrivateStorageService(androidContext(), get(), get())
    }
    single {
        CsgPrivateStorage(
            get(),
            get()
        )
    }
    single { CsgUserApi(dispatchers = get(), androidContext = get(), authenticator = get()) }
}

/**
 * Definitions here resolve cryptoService, dispatchers, globalScope and other bindings from
 * initialModule, so this module only works when loaded alongside it.
 */
val loggedModule = module {
    single { StorageAgent(get()) }
    single { ConversationsAgent(androidContext(), get()) }
    single { CsgSendController(androidContext(), get()) }
    single { CsgPinLock(androidContext(), get()) }
    single { CsgUserDetails(get(), get()) }
    single { CsgAttachmentService(get(), get()) }
    // httpClientHolder is declared further down this module. Order inside a module does not matter
    // because nothing is built until first requested.
    single {
        CsgVaultClient(
            androidContext = androidContext(),
            cryptoService = get(),
            dispatchers = get(),
            authenticator = get(),
            httpClientHolder = get()
        )
    }
    single {
        CsgConversationService(
            dataSourceProvider = get(),
            messageService = get(),
            globalScope = get(),
            cryptoService = get(),
            dispatchers = get()
        )
    }
    single {
        CsgContactService(
            dataSourceProvider = get(),
            dispatchers = get(),
            supportContactRepository = get(),
            globalScope = get()
        )
    }
    single { CsgMessagingService(dataSourceProvider = get()) }
    single {
        // The second argument is positional in the middle of named ones. Kotlin binds it to the
        // second constructor parameter, so reordering that constructor's parameters silently
        // changes what is injected there.
        CsgMessageService(
            cryptoService = get(),
            get(),
            dispatchers = get(),
            globalScope = get()
        )
    }
    // factory builds a new instance on every get(), so each caller gets its own data source and
    // presenters with no state shared between screens.
    factory { CsgMessagingListDataSource(get()) }
    factory { CsgMessagingActivityResultProcessor(get()) }
    factory { CsgMessagingScrollPresenter(get()) }
    factory { CsgAudioMessagingPresenter(get()) }
    factory { CsgMessagingSelectionPresenter(get()) }
    factory { CsgCallMetricReportFactory(get()) }
    single { CsgCallService(get()) }
    single { CsgGroupService(androidContext()) }
    single { CsgSendRequestFactory(get()) }
    // context = get() resolves the start-up Context by type, as with the other get()-based context
    // arguments below.
    single { Archiver(context = get()) }
    single { CsgCommonValidations(get()) }
    single { CsgMessagingScrollPositionPersistence(androidContext()) }
    single { CsgMediaOperations(get(), get()) }
    single {
        CsgConversationOperations(
            get(),
            get(),
            get(),
            get()
        )
    }
    single { CsgMessagingIntentCreator(androidContext()) }
    single { CsgAudioRecorder(get()) }
    single {
        CsgAudioPlayer(
            androidContext(),
            get()
        )
    }
    single {
        MessagingAPI(
            get(),
            get(),
            get()
        )
    }
    single { CsgPushService(get(), get()) }
    single { CsgApplicationEventHandler(get(), get()) }
    // A fresh export command per request, unlike the surrounding singles.
    factory { CsgAttachmentExportCommand(get()) }
    single { NotificationPoster(get()) }
    // The unnamed second argument is positional and binds to the second constructor parameter.
    single { CsgPlayableAudioFileLoader(audioPlayer = get(), get()) }
    single {
        CsgMessageReadStateUpdaterFactory(
            get(),
            get()
        )
    }
    single {
        CsgSignalling(
            cryptoService = get(),
            globalScope = get()
        )
    }
    single { UserProfileUpdater(cryptoService = get(), userApi = get(), context = get()) }
    single { CsgCallActivityStarter(androidContext()) }
    single { ContactsAgent(get()) }
    single { CsgCallHelper(androidContext()) }
    // Four dependencies are resolved by type alone, so adding another definition of one of those
    // types would make that lookup ambiguous.
    single {
        CsgSupportContactRepository(
            androidContext(),
            get(),
            get(),
            get(),
            get()
        )
    }
    single { CsgHttpClientHolder(androidContext(), get(), get(), get()) }
    single { CsgSystemDetails(androidContext(), get()) }
}
