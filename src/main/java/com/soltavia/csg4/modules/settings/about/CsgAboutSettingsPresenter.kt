/*
 * Presenter for the About screen that, when built, decides which cards appear from the app flavor
 * and from whether the legal-document path strings are empty, and installs click lambdas that open
 * web dialogs. Update checks run as coroutines in this presenter's scope, which is the main
 * dispatcher plus its own Job, and post loading state and the result to LiveData. onDestroy
 * cancels that scope. A failure while opening a web dialog becomes a snackbar message pushed
 * through notifyObservers.
 */
package com.soltavia.csg4.modules.settings.about

import android.content.Context
import androidx.annotation.StringRes
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.app_details.FlavorType
import com.soltavia.csg4.services.app_update.CsgAppUpdateChecker
import com.soltavia.csg4.services.system_details.CsgSystemDetails
import com.soltavia.csg4.utils.dialog.CsgWebViewDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

open class CsgAboutSettingsPresenter(
    val context: Context,
) : CsgPresenter<CsgAboutSettingsParameters>(), KoinComponent, CoroutineScope {
    private val dispatchers: CsgDispatchers by inject()
    /**
     * A dedicated Job lets onDestroy cancel this presenter's running checks.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main.plus(Job())
    override val parameters = CsgAboutSettingsParameters()
    val systemDetails: CsgSystemDetails by inject()
    private val appDetails: CsgAppDetails by inject()

    init {
        // Only the FEDERAL flavor shows the update-check card.
        parameters.showCheckForUpdates = appDetails.getFlavor() == FlavorType.FEDERAL
        // An empty path string hides the card, so a blank EULA path sets showTerms to false.
        parameters.showTerms = context.getString(R.string.legal_document_eula_path)
            .isNotEmpty()
        parameters.showPrivacy = context.getString(R.string.legal_document_privacy_path)
            .isNotEmpty()

        parameters.termsClickListener = { showWebDialog(R.string.terms, R.string.legal_document_eula_path) }
        parameters.privacyClickListener = { showWebDialog(R.string.privacy_policy, R.string.legal_document_privacy_path) }
        parameters.licensesClickListener = { showWebDialog(R.string.licenses, R.string.web_open_source_url) }
    }

    override fun onDestroy() {
        cancel()
    }

    /**
     * Posts loading true, then the checker's result, then loading false, so the progress bar spans
     * the check.
     */
    fun checkForUpdates() = launch {
        parameters.updateLoading.postValue(true)
        parameters.updateCheckResult.postValue(CsgAppUpdateChecker().checkForUpdate())
        parameters.updateLoading.postValue(false)
    }

    private fun showWebDialog(@StringRes title: Int, @StringRes url: Int) {
        // Any exception while building or showing the dialog is caught and turned into a snackbar
        // message, and observers are notified so the activity can show it.
        try {
            CsgWebViewDialogBuilder(
                context,
                context.getString(title),
                context.getString(url),
            ).create().show()
        } catch (e: Exception) {
            parameters.snackbarMessage = context.getString(R.string.web_view_error)
            parameters.notifyObservers()
        }
    }

    /**
     * Observers are registered on the parameters object, which is what notifyObservers reaches.
     */
    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }
}
