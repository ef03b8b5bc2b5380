/*
 * Runs the About settings screen, whose cards, one-shot actions and update-check display are
 * driven by the presenter's parameters object. applyParameters uses up a pending intent, snackbar
 * message and dialog builder, clearing each after use, and sets card visibility from flags the
 * presenter sets. bindListeners hooks the card clicks to lambdas or presenter calls and observes
 * LiveData for the update-check result and its loading state. The advanced-info card does not show
 * its dialog directly; it stores a builder in the parameters and notifies observers.
 */
package com.soltavia.csg4.modules.settings.about

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.app_update.CsgAppUpdateCheckResult
import com.soltavia.csg4.services.system_details.CsgSystemDetailsImpl
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.R.id
import com.prireto.sc3.utils.ArchiverUtils

class CsgAboutSettingsActivity : CsgActivity<CsgAboutSettingsParameters>() {

    companion object {
        /**
         * Casts the base presenter to the concrete type to reach checkForUpdates, systemDetails
         * and context, and throws ClassCastException if presenter is any other type.
         */
        private fun getPresenter(activity: CsgAboutSettingsActivity): CsgAboutSettingsPresenter {
            return activity.presenter as CsgAboutSettingsPresenter
        }
    }
    private fun showUpdateResult(result: CsgAppUpdateCheckResult) {
        // Picks the dialog text for each outcome: a failure gives a fixed message, an available
        // update fills the latest version and then the current version, and up-to-date inserts the
        // app name.
        val message = when (result) {
            is CsgAppUpdateCheckResult.CheckFailed -> getString(R.string.check_for_updates_failed)
            is CsgAppUpdateCheckResult.UpdateAvailable -> getString(
                R.string.app_new_version_available,
                result.lastVersion,
                result.currentVersion,
            )
            is CsgAppUpdateCheckResult.UpToDate -> getString(
                R.string.app_is_up_to_date,
                getString(R.string.app_name),
            )
        }
        CsgDialogUtils.createDialog(
            this,
            R.string.check_for_updates,
            message,
        ).show()
    }
    override fun createPresenter(): CsgPresenter<CsgAboutSettingsParameters> =
        CsgAboutSettingsPresenter(this)

    override fun getToolbar(): Toolbar = findViewById(id.csg_basic_toolbar)

    override fun getLayoutId(): Int = R.layout.csg_about_settings

    override fun setupToolbar() {
        getToolbar().title = getString(R.string.about)
        getToolbar().setNavigationIcon(R.drawable.ic_csg_back_arrow)
        getToolbar().setNavigationOnClickListener { finish() }
    }

    override fun applyParameters(parameters: CsgAboutSettingsParameters) {
        // With a request code the intent starts for a result and the code is cleared, because
        // apply returns the non-null code and so skips the elvis branch; without one it uses a
        // plain startActivity, and the intent is nulled either way so a later call does not launch
        // it again.
        parameters.intent?.also {
            parameters.requestCode?.apply {
                startActivityForResult(it, this)
                parameters.requestCode = null
            } ?: startActivity(it)
            parameters.intent = null
        }

        findViewById<CoordinatorLayout>(id.others_layout).also { layout ->
            parameters.snackbarMessage?.apply {
                ArchiverUtils.showSnackbar(layout, this)
                parameters.snackbarMessage = null
            }
        }

        // A stored builder is turned into a shown dialog once and then dropped; the advanced-info
        // click sets this builder.
        parameters.dialogBuilder?.apply {
            create().show()
            parameters.dialogBuilder = null
        }

        // These flags are set in the presenter's init from the app flavor and whether the legal
        // path strings are empty.
        findViewById<CardView>(id.check_for_updates_card).visibility =
            if (parameters.showCheckForUpdates) View.VISIBLE else View.GONE
        findViewById<CardView>(id.terms_card).visibility =
            if (parameters.showTerms) View.VISIBLE else View.GONE
        findViewById<CardView>(id.privacy_card).visibility =
            if (parameters.showPrivacy) View.VISIBLE else View.GONE
    }

    override fun bindListeners(parameters: CsgAboutSettingsParameters) {
        findViewById<CardView>(id.terms_card).setOnClickListener { parameters.termsClickListener() }
        findViewById<CardView>(id.privacy_card).setOnClickListener { parameters.privacyClickListener() }
        findViewById<CardView>(id.licenses_card).setOnClickListener { parameters.licensesClickListener() }
        findViewById<CardView>(id.advanced_info_card).setOnClickListener {
            getPresenter(this).apply {
                // Shadows the bindListeners argument with the presenter's own parameters object,
                // so the builder lands there.
                val parameters = this.parameters
                // The cast to CsgSystemDetailsImpl gives access to context, appDetails and
                // userDetails, and throws if another implementation is injected; the six values
                // fill the format string's slots in order: device, OS version, app version name,
                // build details, date created and last registered.
                val message = (systemDetails as CsgSystemDetailsImpl).run {
                    String.format(
                        context.getString(R.string.advanced_info_details),
                        CsgSystemUtils.deviceDescription(context),
                        CsgSystemUtils.osVersion(),
                        appDetails.getVersionName(),
                        CsgSystemUtils.getBuildDetails(context),
                        userDetails.getFormattedDateCreated(),
                        userDetails.getFormattedLastRegistered(),
                    )
                }
                parameters.dialogBuilder = CsgDialogUtils.createDialog(
                    context,
                    R.string.advanced_info,
                    message,
                )
                parameters.notifyObservers()
            }
        }
        findViewById<CardView>(id.check_for_updates_card).setOnClickListener {
            getPresenter(this).checkForUpdates()
        }
        // The LiveData starts with no value, so this fires only after checkForUpdates posts a
        // result.
        parameters.updateCheckResult.observe(this) {
            showUpdateResult(it!!)
        }
        // updateLoading starts as false, so the progress bar is hidden as soon as the observer is
        // active.
        parameters.updateLoading.observe(this) {
            findViewById<ProgressBar>(id.check_for_updates_loading).visibility =
                if (it!!) View.VISIBLE else View.GONE
        }
    }
}
