/*
 * Drives the app's startup, shutdown and reset sequences through one singleton that gets its
 * collaborators from Koin. startApplication sets up crash handling, entropy, file access and
 * network monitoring. It then calls startComponents only if registration is stored as complete;
 * startComponents opens the database and starts the provider's services. Both methods are
 * synchronized and guard themselves with flags on the shared CsgApplicationController.
 * stopServices clears the registration flag and releases the crypto core, files and database;
 * signOutAndRestart and clearDataAndRestart call it before restartApplication, which relaunches
 * the launch activity and ends the process. ensureRegisteredForActivity restarts the app when a
 * non-exempt activity opens before registration is complete.
 */
package com.soltavia.csg4.utils

import com.prireto.sc3.logging.Logger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.view.WindowManager


import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgCrashReporting
import com.soltavia.csg4.log.CsgFileLogger
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.sign_in.mic_permission.CsgMicPermissionActivity
import com.soltavia.csg4.modules.sign_up.CsgSignUpActivity
import com.soltavia.csg4.modules.sign_up_completed.CsgSignUpCompletedActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.application.ApplicationEventHandlerImpl
import com.soltavia.csg4.services.application.CsgApplicationEventHandler
import com.soltavia.csg4.services.applifecycle.CsgApplicationLifecycle
import com.soltavia.csg4.services.call.CallServiceImpl
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.connection.CsgNetworkStatusCallback
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.push.CsgPushService
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.MainApplication
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.utils.ArchiverUtils

import java.util.Collections

import kotlin.system.exitProcess

import me.leolin.shortcutbadger.ShortcutBadger

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Csg Application Utilities
 */
object CsgApplicationUtils : KoinComponent {

    /**
     * Koin resolves these lazily on first access, not when the object is created.
     */
    private val pushService: CsgPushService by inject()
    private val applicationController: CsgApplicationController by inject()
    private val applicationEventHandler: CsgApplicationEventHandler by inject()
    private val logFileWriter: CsgFileLogger by inject()
    private val privateStorage: CsgPrivateStorage by inject()
    private val globalStorage: CsgGlobalStorage by inject()
    private val crashReporting: CsgCrashReporting by inject()

    /**
     * Activities that may open before registration is complete. ensureRegisteredForActivity
     * compares exact Java classes, so subclasses of these are not exempt.
     */
    private val registrationExemptActivities = listOf(
            CsgStartupActivity::class,
            CsgGetStartedActivity::class,
            CsgSignInActivity::class,
            CsgMicPermissionActivity::class,
            CsgSignUpActivity::class,
            CsgSignUpCompletedActivity::class
                                                      )

    /**
     * Apply Screenshot protections
     *
     * @param activity
     */
    @JvmStatic
    fun applyScreenshotProtection(activity: Activity) {
        // Returns before the provider is initialized and leaves the window flags unchanged.
        if (!CsgProvider.instance.initialized) {
            return
        }
        try {
            val metaOverride = MainApplication.getContext().resources.getBoolean(R.bool.disable_external_content)
            val appOverride = PrivateStorage.getBoolean(PrivateKey.PREVENT_SCREENSHOT)
            // Either the resource flag or the stored user setting is enough to set FLAG_SECURE.
            // The flag is cleared only when both are false, so turning the setting off removes a
            // flag that was set earlier.
            if(metaOverride || appOverride){
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                                        )
            }
            else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } catch (e: Exception) {
            // On failure the error is logged and the activity keeps its current flags.
            Logger.error(javaClass.simpleName, "Unable to set secure flagon activity", e
            )
        }

    }

    /**
     * Clear data, keys and logs
     */
    fun clearDataAndRestart() {
        Logger.log(javaClass.simpleName, "Clearing data and restarting application")

        val connectionController = CsgProvider.instance.connectionController() as ConnectionControllerImpl
        connectionController.disconnect()

        // Each cleanup step has its own try, so one failure does not stop the later steps or the
        // restart.
        try {
            CsgProvider.instance.userCryptoDetails().clearKeys()
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Unable to clear keys", e)
        }

        try {
            stopServices()
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Unable to kill services", e)
        }

        try {
            ArchiverUtils.clearApplicationData(MainApplication.getContext())
            // Every alias in CsgKeyStoreUtils.keyStore is deleted. This happens only if
            // clearApplicationData did not throw, because both share one try block.
            val aliases = CsgKeyStoreUtils.keyStore.aliases()

            for (alias in Collections.list(aliases)) {
                CsgKeyStoreUtils.keyStore.deleteEntry(alias)
            }
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Unable to clear data and settings", e)
        }

        try {
            logFileWriter.clearLog()
        } catch (e: Exception) {
            Logger.error(javaClass.simpleName, "Unable to clear logs", e)
        }
        // Runs whatever happened above; restartApplication never returns.
        restartApplication()
    }

    /**
     * Sign Out and Restart
     */
    fun signOutAndRestart(): Nothing {
        Logger.log(javaClass.simpleName, "Signing out and restarting application")
        // Here stopServices is not wrapped in a try, so an exception from it propagates and skips
        // the restart.
        stopServices()

        restartApplication()
    }

    /**
     * Restart Application
     */
    fun restartApplication(): Nothing {
        val context = MainApplication.getContext()
        val packageManager = context.packageManager
        // The launch intent is force-unwrapped; a null result throws NullPointerException.
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)!!

        // makeRestartActivityTask builds an intent that clears the existing task and starts the
        // launch activity as its root.
        val mainIntent = Intent.makeRestartActivityTask(intent.component)

        context.startActivity(mainIntent)

        // Exits with status 0 after the activity start is queued, so singletons and controller
        // flags start fresh in the new process.
        exitProcess(0)
    }

    /**
     * Start Application
     */
    @Synchronized
    fun startApplication() {
        // Makes repeated calls no-ops; @Synchronized lets only one thread pass this check before
        // the flag is set below.
        if(applicationController.applicationStarted){
            return;
        }
        CsgProvider.instance // Force early initialization
        // Configured here and configured again in startComponents after the provider is
        // initialized.
        crashReporting.configureUncaughtExceptionHandler()
        Logger.log(javaClass.simpleName, "Starting application")
        (CsgProvider.instance.randomGenerator() as CsgRandomGeneratorImpl).initEntropySources()
        CsgFileUtils.setEnabled(true)
        val connectivityManager = MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder().build()
        val networkStatusCallback = CsgNetworkStatusCallback()
        // Nothing here unregisters this callback, so it stays registered for the rest of the
        // process.
        connectivityManager.registerNetworkCallback(request, networkStatusCallback)

        // Force early init of application lifecycle listener.
        CsgApplicationLifecycle
        // Set before startComponents runs, so an exception inside startComponents does not let
        // startApplication run again.
        applicationController.applicationStarted = true
        // When registration is incomplete, components are not started here and wait for a later
        // direct call to startComponents.
        if (globalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)) {
            startComponents()
        }
    }

    /**
     * Start Components
     */
    @Synchronized
    fun startComponents() {
        if(applicationController.componentsStarted)
            return
        Logger.log(javaClass.simpleName, "Starting application components")
        val username = globalStorage.getString(GlobalKey.USERNAME)
        val apiUrl = globalStorage.getString(GlobalKey.API_URL)
        // Opens the database only when both the stored username and the API URL are present; a
        // database that is already open is reused.
        if (!DBManager.isOpen() && username != null && apiUrl != null) {
            DBManager.open(username, apiUrl)
        }
        if (!DBManager.isOpen()) {
            // If the database is still closed, for example because a stored value is missing, this
            // signs out and restarts, and the call never returns.
            signOutAndRestart()
        }
        CsgProvider.instance.initialize()
        // The flag is set before the remaining steps, so if any of them throws, a later call
        // returns early without retrying them.
        applicationController.componentsStarted = true
        crashReporting.configureUncaughtExceptionHandler()
        CsgProvider.instance.userCryptoDetails().loadKeys()
        PrivateStorage // Force early initialization
        pushService.enablePush()
        (applicationEventHandler as ApplicationEventHandlerImpl).registerListeners()
        (CsgProvider.instance.connectionController() as ConnectionControllerImpl).registerListeners()
        CsgProvider.instance.pinLock().registerListeners()
        CsgProvider.instance.messageSyncManager().start()
        CsgProvider.instance.messageService().start()
        CsgProvider.instance.groupService().start()
        // The results of these calls are discarded; only the provider lookups run.
        CsgProvider.instance.conversationService()
        CsgProvider.instance.callService()
        CsgProvider.instance.contactService().downloadMissingProfilePictures()
        CsgProvider.instance.notificationPoster()
        CsgProvider.instance.callService().initialize()
        // Either value may be null, and string concatenation then prints it as "null".
        val pUid = privateStorage.getString(PrivateKey.USER_UID)
        val pDid = privateStorage.getString(PrivateKey.USER_DID)
        Logger.log(javaClass.simpleName, "Started components with UID=" + pUid + " DID=" + pDid
        )
    }

    /**
     * Stop Services
     */
    fun stopServices() {
        // commit writes synchronously, so the cleared flag is on disk before restartApplication
        // exits the process. The crypto core below is destroyed only when getCore returns
        // non-null.
        globalStorage.preferences.edit().putBoolean(GlobalKey.IS_REGISTER_COMPLETE.toString(), false).commit()
        (CsgProvider
            .instance
            .cryptoService()
            .getCore() as sCore?)?.destroy()
        CsgFileUtils.setEnabled(false)
        DBManager.close()
        // Resets the launcher icon badge count to zero.
        ShortcutBadger.with(MainApplication.getContext()).count(0)
    }

    /**
     * Restarts the app when registration is incomplete and the activity's class is not in the
     * exempt list; exempt activities, and any activity once registration is complete, pass
     * through.
     */
    fun ensureRegisteredForActivity(activity: Activity) {
        val requiresRegister = registrationExemptActivities.find {
            kClass -> kClass.java == activity.javaClass
        } == null;
        if (!globalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE) && requiresRegister) {
            restartApplication()
        }
    }
}
