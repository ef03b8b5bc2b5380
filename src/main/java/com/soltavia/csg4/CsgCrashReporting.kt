/*
 * Decides whether Firebase Crashlytics collects reports and installs a process-wide uncaught
 * exception handler that logs each crash before passing it on. configureUncaughtExceptionHandler
 * wraps the current default handler once, then calls updateCrashReportingState. That method saves
 * the user's error-reporting choice to global storage once application components have started. It
 * then enables collection only when the app resource allows reporting and the stored flag is true.
 */
package com.soltavia.csg4

import android.content.Context

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.storage.CsgGlobalStorage
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.utils.CsgApplicationController
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.logging.records.messaging.CrashRecord

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCrashReporting : KoinComponent {

    private val userDetails by inject<CsgUserDetails>()
    private val context by inject<Context>()
    private val crashlytics = FirebaseCrashlytics.getInstance()
    private val globalStorage by inject<CsgGlobalStorage>()
    private val applicationController by inject<CsgApplicationController>()

    /**
     * Ensures the default handler is wrapped once, so each crash is logged once.
     */
    private var handlerInstalled: Boolean = false

    fun updateCrashReportingState() {
        // Before components start, userDetails is not read and the last stored flag decides.
        if (applicationController.componentsStarted) {
            globalStorage.putBoolean(
                GlobalKey.CRASH_REPORT_ENABLED_FOR_USER,
                userDetails.isErrorReportingEnabled()
            )
        }

        val appDisableErrorReporting = context.resources.getBoolean(R.bool.disable_error_reporting)
        val errorReportingEnabledForUser =
            globalStorage.getBoolean(GlobalKey.CRASH_REPORT_ENABLED_FOR_USER)
        // Example: with the resource set to true, collection is off whatever the user flag says.
        // With it set to false and the user flag true, collection is on.
        crashlytics.setCrashlyticsCollectionEnabled(!appDisableErrorReporting && errorReportingEnabledForUser)
    }

    fun configureUncaughtExceptionHandler() {
        if (!handlerInstalled) {
            // Captured before replacement so the new handler can chain to it. If none was set, the
            // crash is only logged.
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            // Log the crash, then pass it on to the previously installed handler
            Thread.UncaughtExceptionHandler { thread, throwable ->
                Logger.log(CrashRecord(throwable))
                handler?.uncaughtException(thread, throwable)
            }.apply {
                Thread.setDefaultUncaughtExceptionHandler(this)
            }
            handlerInstalled = true
        }
        // Runs on every call, so calling again after installation still refreshes the collection
        // state.
        updateCrashReportingState()
    }
}
