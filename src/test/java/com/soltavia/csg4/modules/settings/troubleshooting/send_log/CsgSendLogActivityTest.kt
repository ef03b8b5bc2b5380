/*
 * Exercises both ways out of the send-log screen from one activity that keeps the same
 * description. sendBy clicks send and then the given option in the newest dialog, so each call
 * depends on that dialog appearing on click. The email path is checked by decompressing the
 * attached stream. The support path is checked by the confirmation text and by a stored message
 * that contains the description.
 */
package com.soltavia.csg4.modules.settings.troubleshooting.send_log

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.cellcrypt.nextgen.R
import com.prireto.sc3.logging.Logger
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.modules.settings.installMailApp
import com.soltavia.csg4.modules.settings.showsText
import com.soltavia.csg4.modules.settings.waitUntilShown
import com.soltavia.csg4.services.database.DBManager
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CsgSendLogActivityTest {

    @Test
    fun logGoesOutGzippedByEmailAndAsAMessageToSupport() {
        CsgSignedInAccount.store()
        // The line is logged before the activity is built, so it is already in the log that the
        // email attaches.
        Logger.log("Test", "a line to send")
        val activity = Robolectric.buildActivity(CsgSendLogActivity::class.java).setup().get()
        activity.installMailApp()
        activity.findViewById<EditText>(R.id.description_text).setText("Calls drop")
        // Each call reopens the option dialog, so the email and support sends are independent
        // clicks on the same screen.
        fun sendBy(option: Int) {
            activity.findViewById<View>(R.id.send_button).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        }

        sendBy(R.id.email)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1040, chooser.requestCode)
        val email = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val log = email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is gzip data. It is read back through the content resolver and
        // GZIPInputStream to find the logged line.
        val text = GZIPInputStream(activity.contentResolver.openInputStream(log)).reader().readText()
        assertTrue(text.contains("Test: a line to send"))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Calls drop"))

        sendBy(R.id.support_contact)
        // The support send completes later, so the confirmation text is awaited before it and the
        // message table are checked.
        activity.waitUntilShown(activity.getString(R.string.logs_sent_to_support))
        assertTrue(activity.showsText(activity.getString(R.string.logs_sent_to_support)))
        // Any stored message containing the description passes, whatever other messages the table
        // holds.
        val sent = DBManager.getDaoSession()!!.dbMessageDao.loadAll()
        assertTrue(sent.any { it.text?.contains("Calls drop") == true })
    }
}
