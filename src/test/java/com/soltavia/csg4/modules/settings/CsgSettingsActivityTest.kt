/*
 * Drives the settings home screen under Robolectric with a stored signed-in account. It checks
 * that the screen shows the account alias, and that the profile row and every list row start their
 * own screen, in list order. It then checks that the connection switch stores the user's offline
 * choice and shows the offline status, and that sign-out opens a dialog with two choices.
 */
package com.soltavia.csg4.modules.settings

import android.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.settings.about.CsgAboutSettingsActivity
import com.soltavia.csg4.modules.settings.backup.CsgBackupSettingsActivity
import com.soltavia.csg4.modules.settings.battery_management.CsgBatteryManagementActivity
import com.soltavia.csg4.modules.settings.call.CsgCallSettingsActivity
import com.soltavia.csg4.modules.settings.my_profile.CsgMyProfileActivity
import com.soltavia.csg4.modules.settings.notification.CsgNotificationsAndSoundsSettingsActivity
import com.soltavia.csg4.modules.settings.pinlock.CsgPinLockSettingsActivity
import com.soltavia.csg4.modules.settings.preferences.CsgPreferencesSettingsActivity
import com.soltavia.csg4.modules.settings.troubleshooting.CsgTroubleshootingActivity
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The h2000dp qualifier gives a screen tall enough that the list can lay out all its rows.
 * Otherwise findViewHolderForAdapterPosition could return null for rows off screen, and the !!
 * below would throw.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CsgSettingsActivityTest {

    @Test
    fun listOpensEachScreenAndSwitchesGoOffline() {
        // store() returns at once if a database is already open, so it can be called first in
        // every test.
        CsgSignedInAccount.store()
        // setup() takes the activity through create, start and resume, so the views are bound
        // before they are queried.
        val activity = Robolectric.buildActivity(CsgSettingsActivity::class.java).setup().get()
        assertEquals(CsgSignedInAccount.ALIAS, activity.findViewById<TextView>(R.id.csg_settings_email).text.toString())

        activity.findViewById<android.view.View>(R.id.csg_settings_profile_layout).performClick()
        // nextStartedActivity takes and removes the newest intent the activity started, so each
        // click is checked only against the intent it started.
        assertEquals(CsgMyProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val list = activity.findViewById<RecyclerView>(R.id.csg_settings_list)
        // A row whose click starts no activity gives null and is dropped by mapNotNull. The list
        // therefore holds only the screens actually opened, in row order.
        val opened = (0 until list.adapter!!.itemCount).mapNotNull { position ->
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            shadowOf(activity).nextStartedActivity?.component?.className
        }
        // Eight screens are expected, in exactly this order, so reordering or adding an opening
        // row in the settings list fails here.
        assertEquals(listOf(CsgPreferencesSettingsActivity::class, CsgNotificationsAndSoundsSettingsActivity::class,
            CsgPinLockSettingsActivity::class, CsgCallSettingsActivity::class, CsgBatteryManagementActivity::class,
            CsgBackupSettingsActivity::class, CsgTroubleshootingActivity::class, CsgAboutSettingsActivity::class)
            .map { it.java.name }, opened)

        // The switch starts as online. One click is expected to set OFFLINE_BY_USER to true and
        // change the status label to the offline text.
        activity.findViewById<CsgSwitch>(R.id.csg_settings_connection).performClick()
        assertTrue(PrivateStorage.getBoolean(PrivateKey.OFFLINE_BY_USER))
        assertEquals(activity.getString(R.string.status_offline),
            activity.findViewById<TextView>(R.id.csg_settings_connection_text).text.toString())

        activity.findViewById<android.view.View>(R.id.csg_settings_signout).performClick()
        // Sign-out is expected to show a list dialog rather than start a screen. The assertion
        // fixes its choices at two.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(2, dialog.listView.adapter.count)
    }
}
