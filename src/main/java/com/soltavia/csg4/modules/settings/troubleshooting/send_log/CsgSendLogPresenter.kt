/*
 * Exports the app log and sends it with a generated text body, either through the support log
 * sender or as media to contacts picked in another activity, then reports the outcome to
 * observers. Work runs in coroutines on the main dispatcher with the media send moved to the io
 * dispatcher. Both paths, and the closing of the e-mail flow, write snackbarMessage and/or
 * sentEvent into the shared parameters before calling notifyObservers, so observers read the
 * finished state. The text body is rebuilt from the parameters and device details each time it is
 * read.
 */
package com.soltavia.csg4.modules.settings.troubleshooting.send_log

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.log.CsgExportLogFileCommand
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.applock.CsgPinLock
import com.soltavia.csg4.services.support.CsgSupportLogFileSender
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.utils.CsgSystemUtils
import kotlin.Lazy
import kotlin.coroutines.CoroutineContext
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSendLogPresenter(val context: Context) : CsgPresenter<CsgSendLogParameters>(), CoroutineScope,
                                                  KoinComponent {

    override val parameters: CsgSendLogParameters = CsgSendLogParameters()

    private val mediaOperations: Lazy<CsgMediaOperations> = inject()
    private val dispatchers: Lazy<CsgDispatchers> = inject()
    val pinLock: Lazy<CsgPinLock> = inject()
    private val appDetails: Lazy<CsgAppDetails> = inject()
    private val userDetails: Lazy<CsgUserDetails> = inject()
    val navigationIntents = inject<CsgNavigationIntents>()

    /**
     * The dispatchers dependency is resolved here, at construction, rather than lazily on first
     * use like the other injections.
     */
    override val coroutineContext: CoroutineContext = dispatchers.value.main + Job()

    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }

    /**
     * Request 1040 calls onClosed before the RESULT_OK check, so even a cancelled return fires
     * sentEvent. Every other code is ignored unless the result is RESULT_OK.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The e-mail app's return closes the send, whatever its result.
        if (requestCode == 1040) {
            onClosed()
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // contacts picked to forward the logs to
            990 -> {
                // The !! chain throws if the returned intent, its extras or the CONTACT_UID_LIST
                // entry is missing. An empty list passes here and is dropped inside the coroutine
                // before any export happens.
                val contacts = data!!.extras!!
                    .getCharSequenceArrayList("CONTACT_UID_LIST")!!
                launch {
                    if (contacts.isEmpty()) {
                        return@launch
                    }
                    // The export runs in the launch's main context; only sendMediaWithMessage is
                    // switched to io.
                    val exportedLog = CsgExportLogFileCommand().exportLog()
                    withContext(dispatchers.value.io) {
                        mediaOperations.value.sendMediaWithMessage(
                            "generic",
                            exportedLog, emailBody, contacts, context
                        )
                    }
                    // snackbarMessage also carries the success message shown to observers.
                    parameters.snackbarMessage = context.getString(R.string.logs_forwarded)
                    parameters.sentEvent.value = Unit
                    parameters.notifyObservers()
                }
            }
        }
    }

    private fun onClosed() {
        // Closing reports a sent event.
        parameters.sentEvent.value = Unit
        parameters.notifyObservers()
    }

    fun sendLogsToSupport() {
        launch {
            val exportedLog = CsgExportLogFileCommand().exportLog()
            // The Boolean result picks which message is shown and whether sentEvent fires.
            val sendLogFileToSupport = CsgSupportLogFileSender().sendLogFile(exportedLog, emailBody)
            // sentEvent fires only on success; a failure changes only snackbarMessage before the notify
            // below.
            if (sendLogFileToSupport) {
                parameters.snackbarMessage = context.getString(R.string.logs_sent_to_support)
                parameters.sentEvent.value = Unit
            } else {
                parameters.snackbarMessage = context.getString(R.string.logs_sent_to_support_failed)
            }
            parameters.notifyObservers()
        }
    }

    /**
     * Each read formats seven values by position into log_email_info, so their order must match
     * the placeholders in that string. An empty description is replaced by the no_description
     * text, while category is passed as it is.
     */
    val emailBody: String
        get() {
            var description = parameters.description

            if (description.isEmpty()) {
                description = context.getString(R.string.no_description)
            }

            // java.lang.String.format without a Locale argument formats with the device's default
            // locale.
            return java.lang.String.format(
                context.getString(R.string.log_email_info),
                parameters.category,
                description,
                CsgSystemUtils.deviceDescription(context),
                CsgSystemUtils.osVersion(),
                appDetails.value.getVersionName(),
                userDetails.value.getValidEmail(),
                Locale.getDefault().language
            )
        }
}
