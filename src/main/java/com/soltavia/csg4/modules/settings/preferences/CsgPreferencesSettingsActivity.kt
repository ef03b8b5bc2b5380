/*
 * Drives the preferences screen. Listeners change settings and presenter parameters, and
 * applyParameters turns the parameters into UI. One-shot requests (an intent to launch, a dialog,
 * a toast) are carried out once and then nulled. Persistent flags set card visibility and switch
 * states on every apply. Screenshot, resend and call rating settings live in the presenter's
 * userDetails, while voice note preview is kept in its private storage.
 */
package com.soltavia.csg4.modules.settings.preferences

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadActivity
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.CsgApplicationUtils
import com.soltavia.csg4.utils.CsgDialogUtils
import com.prireto.sc3.R as Sc3R

/**
 * Listeners never change views directly. They update the presenter's parameters and call
 * notifyObservers.
 */
class CsgPreferencesSettingsActivity : CsgActivity<CsgPreferencesSettingsParameters>()
{
    override fun getLayoutId(): Int = R.layout.csg_preferences_settings

    /**
     * getPresenter casts back to CsgPreferencesSettingsPresenter, so the presenter created here
     * must stay of that type.
     */
    override fun createPresenter(): CsgPresenter<CsgPreferencesSettingsParameters> = CsgPreferencesSettingsPresenter(this)

    override fun getToolbar(): Toolbar = findViewById(Sc3R.id.csg_basic_toolbar)

    override fun setupToolbar()
    {
        findViewById<Toolbar>(Sc3R.id.csg_basic_toolbar).title = getString(R.string.preferences)
        findViewById<Toolbar>(Sc3R.id.csg_basic_toolbar).setNavigationIcon(R.drawable.ic_csg_back_arrow)
        // The toolbar's navigation icon closes the screen with finish.
        findViewById<Toolbar>(Sc3R.id.csg_basic_toolbar).setNavigationOnClickListener { finish() }
    }

    override fun applyParameters(params: CsgPreferencesSettingsParameters)
    {
        if (params.intent != null)
        {
            // A null requestCode means a plain start; otherwise the activity is started for a
            // result with that code.
            if (params.requestCode == null) {startActivity(params.intent!!)}
            else                            {startActivityForResult(params.intent!!, params.requestCode!!)}

            // Both fields are cleared, so the next apply neither relaunches the activity nor
            // reuses the old code.
            params.intent = null
            params.requestCode = null
        }

        if (params.dialogBuilder != null)
        {
            // The builder is created, shown and then dropped, so each request shows one dialog.
            params.dialogBuilder!!.create().show()
            params.dialogBuilder = null
        }

        if (params.toastMessage != null)
        {
            Toast.makeText(this, params.toastMessage, params.toastDuration).show()
            params.toastMessage = null
        }

        findViewById<CardView>(Sc3R.id.screenshots_card).visibility =
                if (params.screenshotsCardVisible) View.VISIBLE
                else                               View.GONE

        // The switches are overwritten from the parameters on every apply, so the parameters
        // decide what is displayed.
        findViewById<CsgSwitch>(Sc3R.id.screenshots_switch).setValueSilently(params.preventScreenshot)
        findViewById<CsgSwitch>(Sc3R.id.vn_preview_switch).setValueSilently(params.voiceNotePreview)
        findViewById<CsgSwitch>(Sc3R.id.resend_switch).setValueSilently(params.resendMessage)
        findViewById<CsgSwitch>(Sc3R.id.call_rating_switch).setValueSilently(params.callRating)
    }

    override fun bindListeners(params: CsgPreferencesSettingsParameters)
    {
        findViewById<CardView>(Sc3R.id.auto_download_card).setOnClickListener {
            val presenter = getPresenter(this)
            // No requestCode is set, so applyParameters starts this activity without waiting for a
            // result.
            presenter.parameters.intent = Intent(presenter.context, CsgAutoDownloadActivity::class.java)
            presenter.parameters.notifyObservers()
        }

        findViewById<CsgSwitch>(Sc3R.id.vn_preview_switch).setListener {
            val presenter = getPresenter(this)
            // Unlike the other switches, this one flips the local flag and then writes it to
            // private storage, instead of toggling userDetails and reading the value back.
            presenter.parameters.voiceNotePreview = !presenter.parameters.voiceNotePreview
            presenter.privateStorage.setBoolean(PrivateKey.VOICE_NOTE_PREVIEW, presenter.parameters.voiceNotePreview)
            presenter.parameters.notifyObservers()
        }

        findViewById<CsgSwitch>(Sc3R.id.screenshots_switch).setListener {
            val presenter = getPresenter(this)
            val userDetails = presenter.userDetails

            // Toggling first and then reading back makes the parameter match the stored setting
            // rather than a local flip.
            userDetails.toggleSetting(CsgUserDetailsKey.PREVENT_SCREENSHOT)

            presenter.parameters.preventScreenshot = userDetails.getSetting(CsgUserDetailsKey.PREVENT_SCREENSHOT)

            // Protection is applied to this activity at once; the cast requires the presenter's
            // context to be this activity.
            CsgApplicationUtils.applyScreenshotProtection(presenter.context as CsgPreferencesSettingsActivity)

            presenter.parameters.notifyObservers()
        }

        findViewById<CardView>(Sc3R.id.clear_conversations_card).setOnClickListener {
            val presenter = getPresenter(this)
            // The presenter method is called now, on the card click, and its return value is
            // handed to the confirmation dialog.
            presenter.parameters.dialogBuilder = CsgDialogUtils.createConfirmationDialog(
                presenter.context,
                R.string.clear_conversations,
                R.string.clear_conversations_confirmation,
                presenter.onClearConversationsCardClick()
            )
            presenter.parameters.notifyObservers()
        }

        findViewById<CardView>(Sc3R.id.clear_calls_card).setOnClickListener {
            val presenter = getPresenter(this)
            presenter.parameters.dialogBuilder = CsgDialogUtils.createConfirmationDialog(
                presenter.context,
                R.string.clear_calls,
                R.string.clear_calls_confirmation,
                presenter.onClearCallCardClick()
            )
            presenter.parameters.notifyObservers()
        }

        findViewById<CardView>(Sc3R.id.reset_image_card).setOnClickListener {
            val presenter = getPresenter(this)
            // This uses the same pattern as the two clear cards, but the dialog's action comes
            // from onResetQualityCardClick.
            presenter.parameters.dialogBuilder = CsgDialogUtils.createConfirmationDialog(
                presenter.context,
                R.string.reset_image,
                R.string.reset_image_confirmation,
                presenter.onResetQualityCardClick()
            )
            presenter.parameters.notifyObservers()
        }

        findViewById<CsgSwitch>(Sc3R.id.resend_switch).setListener {
            val presenter = getPresenter(this)
            val userDetails = presenter.userDetails

            // Toggled and read back from userDetails, as with the screenshot switch.
            userDetails.toggleSetting(CsgUserDetailsKey.RESEND_MSG)

            presenter.parameters.resendMessage = userDetails.getSetting(CsgUserDetailsKey.RESEND_MSG)

            presenter.parameters.notifyObservers()
        }

        findViewById<CsgSwitch>(Sc3R.id.call_rating_switch).setListener {
            val presenter = getPresenter(this)
            val userDetails = presenter.userDetails

            // Same toggle-then-read order, so callRating reflects the stored setting.
            userDetails.toggleSetting(CsgUserDetailsKey.CALL_RATING)

            presenter.parameters.callRating = userDetails.getSetting(CsgUserDetailsKey.CALL_RATING)

            presenter.parameters.notifyObservers()
        }
    }

    companion object
    {
        fun getPresenter(activity: CsgPreferencesSettingsActivity): CsgPreferencesSettingsPresenter
        {
            // The cast throws if the activity's presenter is any other type.
            return activity.presenter as CsgPreferencesSettingsPresenter
        }
    }
}
