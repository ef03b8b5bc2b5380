/*
 * Shows the settings screen for message and call tones, vibration and message notifications,
 * drawing it from a parameters object and passing each tap to the presenter. createPresenter
 * builds the presenter, which owns that parameters object, and getPresenter casts it back. The
 * presenter changes fields and calls notifyObservers, and applyParameters then reads them again.
 * The intent, request code and toast fields are one-shot: applyParameters acts on them and clears
 * them, so a later redraw only updates the views.
 */
package com.soltavia.csg4.modules.settings.notification

import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter

class CsgNotificationsAndSoundsSettingsActivity : CsgActivity<CsgNotificationsAndSoundsSettingsParameters>() {
    companion object {

        /**
         * The cast holds because createPresenter below always returns this presenter type; if that
         * override changes, every listener in bindListeners would throw here.
         */
        fun getPresenter(activity: CsgNotificationsAndSoundsSettingsActivity): CsgNotificationsAndSoundsSettingsPresenter {
            return activity.presenter as CsgNotificationsAndSoundsSettingsPresenter
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.csg_notifications_and_sounds_settings
    }

    /**
     * The activity is passed as the presenter's Context, which the presenter uses for string
     * resources and default tone lookups.
     */
    override fun createPresenter(): CsgPresenter<CsgNotificationsAndSoundsSettingsParameters> {
        return CsgNotificationsAndSoundsSettingsPresenter(this)
    }

    override fun getToolbar(): Toolbar {
        return findViewById(R.id.csg_basic_toolbar)
    }

    /**
     * The navigation arrow finishes the activity, so leaving the screen needs no presenter call.
     */
    override fun setupToolbar() {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).title = getString(R.string.notification_and_sounds)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationIcon(R.drawable.csg_arrow_left)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationOnClickListener { finish() }
    }

    override fun applyParameters(parameters: CsgNotificationsAndSoundsSettingsParameters) {

        // A pending intent is started once, for a result if a request code was set
        val launchIntent = parameters.intent
        if (launchIntent != null) {
            val requestCode = parameters.requestCode
            if (requestCode != null) {
                startActivityForResult(launchIntent, requestCode)
                // applyParameters runs on every notifyObservers, so the intent and code are cleared here;
                // left set, each later render would relaunch the picker.
                parameters.requestCode = null
            } else {
                startActivity(launchIntent)
            }
            // The intent is cleared on both branches, while the request code is cleared only on
            // the branch that used it.
            parameters.intent = null
        }

        // Cleared after showing, so a later redraw does not show the same toast again.
        parameters.toastMessage?.let { message ->
            Toast.makeText(this, message, parameters.toastDuration).show()
            parameters.toastMessage = null
        }

        // Only the message cards depend on notificationEnabled: with it false, both message cards
        // get GONE, while the call tone card and call vibrate switch are left as they are.
        findViewById<CardView>(R.id.msg_tone_card).visibility = if (parameters.notificationEnabled) View.VISIBLE else View.GONE
        findViewById<CardView>(R.id.msg_vibrate_card).visibility = if (parameters.notificationEnabled) View.VISIBLE else View.GONE


        // Each redraw sets the switches from the parameters, so a switch shows the value read back
        // from stored settings and not the one the tap produced.
        findViewById<CsgSwitch>(R.id.msg_vibrate_switch).setValueSilently(parameters.msgVibrate)
        findViewById<CsgSwitch>(R.id.notification_switch).setValueSilently(parameters.notificationEnabled)
        findViewById<CsgSwitch>(R.id.call_vibrate_switch).setValueSilently(parameters.callVibrate)

    }
    /**
     * The listeners only call the presenter and never read the views, so the screen changes only
     * when the presenter updates the parameters and notifies.
     */
    override fun bindListeners(parameters: CsgNotificationsAndSoundsSettingsParameters) {
        // The picker result comes back to the presenter's onActivityResult with code 910; the call
        // tone card uses 900.
        findViewById<CardView>(R.id.msg_tone_card).setOnClickListener {
            getPresenter(this).pickMessageTone()
        }
        findViewById<CsgSwitch>(R.id.msg_vibrate_switch)
            .setListener { getPresenter(this).toggleMsgVibrate() }

        findViewById<CsgSwitch>(R.id.notification_switch)
            .setListener { getPresenter(this).toggleNotificationEnabled() }

        findViewById<CardView>(R.id.call_tone_card).setOnClickListener {
            getPresenter(this).pickCallTone()
        }
        findViewById<CsgSwitch>(R.id.call_vibrate_switch)
            .setListener { getPresenter(this).toggleCallVibrate() }
    }
}
