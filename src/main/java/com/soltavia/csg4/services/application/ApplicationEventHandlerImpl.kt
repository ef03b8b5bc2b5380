package com.soltavia.csg4.services.application

import com.prireto.sc3.logging.Logger


import com.soltavia.csg4.services.applifecycle.CsgApplicationLifecycle
import com.soltavia.csg4.services.applifecycle.CsgLifeCycleEvent
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.signalling.CsgSignalling
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.utils.CsgApplicationUtils
import com.prireto.sc3.profile.UserProfileUpdater
import com.prireto.sc3.utils.ArchiverUtils

import org.koin.core.Koin
import org.koin.core.KoinComponent

/**
 * Koin-contextual application life cycle event handler
 */
open class ApplicationEventHandlerImpl : CsgApplicationEventHandler, KoinComponent {

    /**
     * These are resolved from the global Koin on first use, so the bindings must exist before any
     * event reaches this handler.
     */
    private val connectionController: CsgConnectionController by lazy { getKoin().get<CsgConnectionController>() }
    private val signallingStack: CsgSignalling by lazy { getKoin().get<CsgSignalling>() }
    private val userProfileUpdater: UserProfileUpdater by lazy { getKoin().get<UserProfileUpdater>() }
    private val cryptoService: CsgCryptoService by lazy { getKoin().get<CsgCryptoService>() }

    /** Listener for life cycle related events */
    private val lifeCycleListener = ::onLifeCycleEvent
    /** Notification listener */
    private val notificationCallback = ::onNotificationReceived

    /**
     * The casts here and below expect Koin to bind the Impl classes; any other binding throws
     * ClassCastException.
     */
    private fun terminateSession() {
        (connectionController as ConnectionControllerImpl).disconnect()
        CsgApplicationUtils.signOutAndRestart()
    }

    /**
     * Register the required listeners
     */
    open fun registerListeners() {
        CsgApplicationLifecycle.addLifeCycleListener(lifeCycleListener)
        // This is plain assignment, so it replaces any callback already set on the signalling
        // stack.
        with(signallingStack as SignallingImpl) {
            onDeviceNotification = notificationCallback
        }
    }


    /**
     * Every lookup in this class goes to the global Koin instead of the default context.
     */
    override fun getKoin(): Koin = ArchiverUtils.getGlobalKoin()

    /**
     * Entrance point for application life cycle changes
     */
    private fun onLifeCycleEvent(event: CsgLifeCycleEvent) {
        when (event) {
            CsgLifeCycleEvent.APP_BACKGROUNDED -> {
                // Re-store entropy on background
                (cryptoService as CryptoServiceImpl).exportEntropy()
            }
            CsgLifeCycleEvent.APP_FOREGROUNDED -> {
                // The profile is fetched only while connected; otherwise foregrounding does
                // nothing.
                if (connectionController.isConnected()) {
                    // First-fetch of user profile!
                    userProfileUpdater.fetchIfRequired()
                }
            }
            else -> { }
        }
    }

    /**
     * Handle a received [CsgDeviceNotification]
     */
    open fun onNotificationReceived(notification: CsgDeviceNotification) {
        Logger.log(javaClass.simpleName, "Notification received: $notification")
        when (notification) {
            CsgDeviceNotification.REVOKED_LICENSE -> {
                // The license has been revoked or expired!
                // DO NOT WIPE stored user data immediately - just log out
                GlobalStorage.putBoolean(GlobalKey.LICENSE_EXPIRED, true)
                terminateSession()
            }
            CsgDeviceNotification.DEVICE_WIPE -> {
                // Wipe all stored user data and restart the application
                CsgApplicationUtils.clearDataAndRestart()
                // Data is cleared first, so the restarted application finds none.
                CsgApplicationUtils.restartApplication()
            }
            CsgDeviceNotification.NEW_DEVICE_SIGNIN -> {
                // New device signed in with this account
                GlobalStorage.putBoolean(GlobalKey.SIGNED_ANOTHER_DEVICE, true)
                terminateSession()
            }
            // No flag is stored here, unlike the revoked-license and new-sign-in cases.
            CsgDeviceNotification.DEVICE_INACTIVE, CsgDeviceNotification.DEVICE_REMOVED -> {
                // Perform a gentle sign-out for this device
                terminateSession()
            }
        }
    }
}
