/*
 * Checks the notification and sound settings. The message-notification and call-vibrate switches
 * each flip their stored setting, and the message tone card is hidden whenever notifications end
 * up off. For both tone cards, a ringtone picker result is stored as that tone.
 */
package com.soltavia.csg4.modules.settings.notification

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CsgNotificationsAndSoundsSettingsActivityTest {

    @Test
    fun switchesAreStoredAndPickedTonesKept() {
        CsgSignedInAccount.store()
        val userDetails = CsgProvider.instance.userDetails()
        val activity = Robolectric.buildActivity(CsgNotificationsAndSoundsSettingsActivity::class.java).setup().get()

        val notification = userDetails.getSetting(CsgUserDetailsKey.MSG_NOTIFICATION)
        activity.findViewById<CsgSwitch>(R.id.notification_switch).performClick()
        assertEquals(!notification, userDetails.getSetting(CsgUserDetailsKey.MSG_NOTIFICATION))
        // The visibility follows the new value. For example, if notifications were on, the click
        // turns them off and the tone card becomes GONE.
        assertEquals(if (notification) View.GONE else View.VISIBLE, activity.findViewById<View>(R.id.msg_tone_card).visibility)
        val callVibrate = userDetails.getSetting(CsgUserDetailsKey.CALL_VIBRATE)
        activity.findViewById<CsgSwitch>(R.id.call_vibrate_switch).performClick()
        assertEquals(!callVibrate, userDetails.getSetting(CsgUserDetailsKey.CALL_VIBRATE))

        // Each tone card is paired with the incoming flag passed to getTone: false for the message
        // tone, true for the call tone.
        for ((card, incoming) in listOf(R.id.msg_tone_card to false, R.id.call_tone_card to true)) {
            activity.findViewById<View>(card).performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
            // The URI is built from the picker's request code, so the two answers differ when the
            // two cards use different request codes.
            val tone = Uri.parse("content://media/internal/audio/media/${picker.requestCode}")
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
            // The picked URI must be stored as a string under the matching tone.
            assertEquals(tone.toString(), userDetails.getTone(incoming))
        }
    }
}
