/*
 * Checks that the Wi-Fi row of the battery management screen starts nothing until a confirmation
 * dialog is accepted, and then starts the system Wi-Fi settings.
 */
package com.soltavia.csg4.modules.settings.battery_management

import android.app.AlertDialog
import android.provider.Settings
import android.view.View
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CsgBatteryManagementActivityTest {

    @Test
    fun wifiRowAsksThenOpensTheWifiSettings() {
        CsgSignedInAccount.store()
        val activity = Robolectric.buildActivity(CsgBatteryManagementActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.battery_wifi).performClick()
        // Nothing may start before the user answers the dialog.
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted to the main looper by the positive button before the started intent
        // is read.
        ShadowLooper.idleMainLooper()

        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
