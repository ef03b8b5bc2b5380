/*
 * Links the stored user settings to the screen: init copies three stored flags into the
 * parameters, and each toggle changes the stored value, copies it back and notifies observers. The
 * tone methods build a system ringtone picker intent that preselects the current tone, then hand
 * it to the activity through the parameters with a request code. The chosen URI comes back through
 * onActivityResult and is saved with setRingtone. On Android O and later, a change to message
 * vibration or the message tone also calls updateNotificationChannels; the call settings do not.
 */
package com.soltavia.csg4.modules.settings.notification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.utils.NotificationPoster

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgNotificationsAndSoundsSettingsPresenter(private val context: Context) : CsgPresenter<CsgNotificationsAndSoundsSettingsParameters>(),
    KoinComponent {

    /**
     * Koin's inject gives a lazy delegate, so these are resolved on first use; for userDetails
     * that first use is in init.
     */
    private val userDetails by inject<CsgUserDetails>()
    private val notificationPoster by inject<NotificationPoster>()
    /**
     * This must stay above the init block: Kotlin runs property initializers and init blocks in
     * source order, and init writes to parameters.
     */
    override val parameters = CsgNotificationsAndSoundsSettingsParameters()

    /**
     * Observers are registered on the parameters object, so every notifyObservers below reaches
     * them.
     */
    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }

    init{
        parameters.setMsgVibrate(userDetails.getSetting(CsgUserDetailsKey.MSG_VIBRATE))
        parameters.setNotificationEnabled(userDetails.getSetting(CsgUserDetailsKey.MSG_NOTIFICATION))
        parameters.setCallVibrate(userDetails.getSetting(CsgUserDetailsKey.CALL_VIBRATE))
    }

    // Request codes of the pickers: 910 for the message tone, 900 for the call tone
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A cancelled picker leaves the stored tone unchanged, and request codes other than 910
        // and 900 are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 910) {
                // A missing URI, from null data, no extras or the Silent choice, is stored as an
                // empty string.
                val value = data?.extras?.getParcelable<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString() ?: ""
                // false selects the message tone and true the call tone, the same meaning as
                // getTone's incoming flag.
                userDetails.setRingtone( false, value)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationPoster.updateNotificationChannels()
                }
            } else if (requestCode == 900) {
                val value = data?.extras?.getParcelable<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString() ?: ""
                userDetails.setRingtone( true, value)
            }
        }
    }

    /**
     * The new value is read back from storage and not made by negating the field, so the screen
     * always matches what was stored.
     */
    fun toggleMsgVibrate() {
        userDetails.toggleSetting(CsgUserDetailsKey.MSG_VIBRATE)
        parameters.setMsgVibrate(userDetails.getSetting(CsgUserDetailsKey.MSG_VIBRATE))
        parameters.notifyObservers()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationPoster.updateNotificationChannels()
        }
    }

    fun toggleNotificationEnabled() {
        userDetails.toggleSetting(CsgUserDetailsKey.MSG_NOTIFICATION)
        parameters.setNotificationEnabled(userDetails.getSetting(CsgUserDetailsKey.MSG_NOTIFICATION))
        parameters.notifyObservers()
    }

    fun toggleCallVibrate() {
        userDetails.toggleSetting(CsgUserDetailsKey.CALL_VIBRATE)
        parameters.setCallVibrate(userDetails.getSetting(CsgUserDetailsKey.CALL_VIBRATE))
        parameters.notifyObservers()
    }

    fun pickMessageTone() {
        val messageTone = userDetails.getTone(incoming = false)
        // For getDefaultToneUri the first argument is true for the message tone, while
        // pickCallTone passes false.
        val defaultUri = CsgSystemUtils.getDefaultToneUri(true, context).toString()

        val toneIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, context.getString(R.string.notification_message_tone))
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(defaultUri))
        }

        // The match is plain string equality: when the stored tone equals the default URI, the
        // picker gets the system default notification URI so its Default entry is chosen; an empty
        // stored tone passes no existing URI at all.
        if (defaultUri == messageTone) {
            toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
        } else if (!TextUtils.isEmpty(messageTone)) {
            toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(messageTone))
        }

        // applyParameters starts this intent for a result with code 910, which brings the pick back to
        // onActivityResult.
        parameters.intent = toneIntent
        parameters.requestCode = 910
        parameters.notifyObservers()
    }

    /**
     * Works like pickMessageTone with the ringtone type, the default ringtone URI and request code
     * 900.
     */
    fun pickCallTone() {
        val callTone = userDetails.getTone(incoming = true)
        val defaultUri = CsgSystemUtils.getDefaultToneUri(false, context).toString()

        val toneIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, context.getString(R.string.call_tone))
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(defaultUri))
        }

        if (defaultUri == callTone) {
            toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_RINGTONE_URI)
        } else if (!TextUtils.isEmpty(callTone)) {
            toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(callTone))
        }

        parameters.intent = toneIntent
        parameters.requestCode = 900
        parameters.notifyObservers()
    }

}
