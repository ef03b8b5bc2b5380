/*
 * Checks that the call settings switches for Bluetooth and call stats each flip their stored user
 * setting, and that the echo card, once its dialog is confirmed, starts the system sound settings.
 */
package com.soltavia.csg4.modules.settings.call

import android.app.AlertDialog
import android.provider.Settings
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CsgCallSettingsActivityTest {

    @Test
    fun switchesAreStoredAndEchoOpensSoundSettings() {
        CsgSignedInAccount.store()
        val userDetails = CsgProvider.instance.userDetails()
        val activity = Robolectric.buildActivity(CsgCallSettingsActivity::class.java).setup().get()

        // The value is read before the click, so the test checks a flip and does not depend on the
        // stored default.
        val bluetooth = userDetails.getSetting(CsgUserDetailsKey.BLUETOOTH)
        activity.findViewById<CsgSwitch>(R.id.bluetooth_switch).performClick()
        assertEquals(!bluetooth, userDetails.getSetting(CsgUserDetailsKey.BLUETOOTH))
        val callStats = userDetails.getSetting(CsgUserDetailsKey.CALL_STATS)
        activity.findViewById<CsgSwitch>(R.id.call_stats_switch).performClick()
        assertEquals(!callStats, userDetails.getSetting(CsgUserDetailsKey.CALL_STATS))

        // The echo card first shows a dialog. Its positive button, after the looper runs, is what
        // starts the sound settings screen.
        activity.findViewById<View>(R.id.echo_card).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
