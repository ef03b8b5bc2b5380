/*
 * Builds the state and click handling for a troubleshooting settings screen, and sends every
 * change to observers through one shared parameters object. The constructor reads resource flags
 * and stored user settings to decide which rows show and how their toggles start. It then installs
 * lambdas that change the same parameters and call notifyObservers. Navigation is never started
 * here: the handlers set an intent, a dialog builder or a snackbar message on the parameters, and
 * an observer must act on them. Observers added through addObserver before a click receive that
 * click's update.
 */
package com.soltavia.csg4.modules.settings.troubleshooting

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgCrashReporting
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.log.CsgFileLogger
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.settings.troubleshooting.feature_suggest.CsgFeatureSuggestActivity
import com.soltavia.csg4.modules.settings.troubleshooting.send_log.CsgSendLogActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.soltavia.csg4.utils.CsgSystemUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Locale

class CsgTroubleshootingPresenter(
    private val context: Context
) : CsgPresenter<CsgTroubleshootingParameters>(), CoroutineScope, KoinComponent {
    private val dispatchers: CsgDispatchers by inject()
    /**
     * The own Job lets this scope's work be cancelled as a group.
     */
    override val coroutineContext: CoroutineContext = dispatchers.default + Job()

    private val logFileWriter: CsgFileLogger by inject()
    private val crashReporting: CsgCrashReporting by inject()

    /**
     * Created once and never replaced, so the listeners installed in init and openFeatureSuggest
     * all write to this same instance.
     */
    override val parameters: CsgTroubleshootingParameters = CsgTroubleshootingParameters()
    private val userDetails: CsgUserDetails = CsgProvider.instance.userDetails()

    init {
        parameters.apply {
            // Prepare email for send log
            val email = context.getString(R.string.activity_log_email)
            // An email resource that is empty or only whitespace selects the no-email description.
            // Any other value is formatted into the email description.
            emailText = if (email.trim().isNotEmpty())
                context.getString(R.string.email_log_description, email)
            else
                context.getString(R.string.no_email_log_description)
            errorReportingVisible = !context.resources.getBoolean(R.bool.disable_error_reporting)
            errorReportingEnabled = userDetails.isErrorReportingEnabled()
            loggingEnabled = userDetails.getSetting(CsgUserDetailsKey.ACTIVITY_LOGGING)
            loggingVisible = !context.resources.getBoolean(R.bool.disable_log_sending)
            // The send-log row shows only when log sending is not disabled by resources and
            // logging is currently on. For example, loggingVisible true with loggingEnabled false
            // hides it. The logging listener keeps this flag in step whenever logging is toggled.
            sendLogVisible = loggingVisible && loggingEnabled

            // clicks
            errorReportingClickListener = {
                errorReportingEnabled = !errorReportingEnabled
                PrivateStorage.setBoolean(PrivateKey.ERROR_REPORTING_ENABLED, errorReportingEnabled)
                crashReporting.updateCrashReportingState()
                notifyObservers()
            }
            // A blank FAQ URL makes this click do nothing. No intent is set and no observer is
            // notified.
            faqClickListener = {
                val faqUrl = context.getString(R.string.faq_link_path_prod)
                if(faqUrl.trim().isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(faqUrl)
                    this.intent = intent
                    notifyObservers()
                }
            }
            // The body resource is formatted with five arguments in this order: device
            // description, OS version, app version, the user's valid email and the default
            // locale's language code.
            feedbackClickListener = {
                val body = context.getString(R.string.support_email_device_details)
                val text = java.lang.String.format(
                        body,
                        CsgSystemUtils.deviceDescription(context),
                        CsgSystemUtils.osVersion(),
                        CsgSystemUtils.appVersion,
                        CsgProvider.instance.userDetails().getValidEmail(),
                        Locale.getDefault().language
                )

                val newIntent = CsgNavigationUtils.createEmailChooserIntent(context,
                        R.string.feedback_email,
                        R.string.app_feedback,
                        R.string.send_feedback,
                        null, text)

                if (newIntent == null) {
                    // No app can handle the email, so a message is shown and intent is left as
                    // it was.
                    snackbarMessage = context.getString(R.string.no_suitable_app)
                } else {
                    // The pin lock is flagged for a timeout check before the email chooser intent
                    // is published.
                    CsgProvider.instance.pinLock().needsTimeoutCheck = true
                    intent = newIntent
                }
                notifyObservers()
            }
            featureSuggestClickListener = { openFeatureSuggest() }

            // Turning logging off takes effect at once, with no confirmation. Turning it on only
            // publishes a confirmation dialog builder. Logging starts, and the setting and flags
            // change, only inside the dialog's confirm callback, which notifies observers a second
            // time.
            loggingClickListener = {
                if (loggingEnabled) {
                    logFileWriter.stopLogging()
                    userDetails.setSetting(CsgUserDetailsKey.ACTIVITY_LOGGING, false)
                    loggingEnabled = false
                    sendLogVisible = false
                    notifyObservers()
                } else {
                    dialogBuilder = CsgDialogUtils.createConfirmationDialog(context,
                            R.string.log_to_file,
                            R.string.log_to_file_explanation
                    ) {
                        logFileWriter.startLogging("")
                        userDetails.setSetting(CsgUserDetailsKey.ACTIVITY_LOGGING, true)
                        loggingEnabled = true
                        sendLogVisible = true
                        notifyObservers()
                    }
                    // This notification lets the observer show the dialog. Until the user
                    // confirms, loggingEnabled and sendLogVisible stay false.
                    notifyObservers()
                }
            }
            sendLogClickListener = {
                intent = Intent(context, CsgSendLogActivity::class.java)
                notifyObservers()
            }
        }

        // faq
        val faqUrl = context.getString(R.string.faq_link_path_prod)
        // This is set after the listeners are installed, and it checks the untrimmed URL.
        parameters.faqVisible = faqUrl.isNotEmpty()
    }

    override fun addObserver(observer: CsgObserver) {
        // Observers added here receive every notifyObservers from the listeners above.
        parameters.addObserver(observer)
    }

    /**
     * Shared by the feature-suggest listener. FLAG_ACTIVITY_NO_HISTORY keeps the launched activity
     * out of the back stack once the user leaves it.
     */
    private fun openFeatureSuggest() {
        val intent = Intent(context, CsgFeatureSuggestActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

        parameters.apply {
            this.intent = intent
            notifyObservers()
        }
    }
}
