/*
 * Drives the troubleshooting screen end to end under Robolectric. It turns activity logging on
 * through the confirmation dialog, flips error reporting, and opens the feedback, send-log and
 * feature-suggestion screens from their cards. The logging switch is clicked twice, and the same
 * log file is read after each state. A line written through Logger must land in the file while
 * logging is on, and the file must be empty once logging is switched off.
 */
package com.soltavia.csg4.modules.settings.troubleshooting

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.cellcrypt.nextgen.R
import com.prireto.sc3.logging.Logger
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.log.CsgFileLogger
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.modules.settings.installMailApp
import com.soltavia.csg4.modules.settings.troubleshooting.feature_suggest.CsgFeatureSuggestActivity
import com.soltavia.csg4.modules.settings.troubleshooting.send_log.CsgSendLogActivity
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CsgTroubleshootingActivityTest {

    @Test
    fun loggingSwitchedOnRecordsLinesAndCardsOpenTheirScreens() {
        CsgSignedInAccount.store()
        val activity = Robolectric.buildActivity(CsgTroubleshootingActivity::class.java).setup().get()
        // The file is taken from the Koin-registered CsgFileLogger before any click, so the same
        // file object can be read after logging is enabled and again after it is disabled.
        val logFile = KoinContextHandler.get().get<CsgFileLogger>().limitedFile.realFile

        activity.findViewById<CsgSwitch>(R.id.logging_switch).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs work posted by the dialog's positive button, so the stored
        // flag and the send-log card's visibility are checked after it.
        ShadowLooper.idleMainLooper()
        assertTrue(PrivateStorage.getBoolean(PrivateKey.ACTIVITY_LOGGING))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.send_log_card).visibility)
        Logger.log("Test", "a line to keep")
        assertTrue(logFile.readText().contains("Test: a line to keep"))

        // The starting value is read rather than assumed, because the click only has to invert
        // whatever is stored.
        val errorReporting = PrivateStorage.getBoolean(PrivateKey.ERROR_REPORTING_ENABLED)
        activity.findViewById<CsgSwitch>(R.id.error_reporting_switch).performClick()
        assertEquals(!errorReporting, PrivateStorage.getBoolean(PrivateKey.ERROR_REPORTING_ENABLED))

        // installMailApp runs before the feedback click, whose started intent is then expected to
        // be a chooser.
        activity.installMailApp()
        activity.findViewById<View>(R.id.feedback_card).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<View>(R.id.send_log_card).performClick()
        assertEquals(CsgSendLogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.feature_card).performClick()
        assertEquals(CsgFeatureSuggestActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The second click on the same switch is followed by no dialog handling. The file must
        // then be empty, not merely unchanged.
        activity.findViewById<CsgSwitch>(R.id.logging_switch).performClick()
        assertEquals(false, PrivateStorage.getBoolean(PrivateKey.ACTIVITY_LOGGING))
        assertEquals("", logFile.readText())
    }
}
