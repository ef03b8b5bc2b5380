/*
 * Checks the profile screen's actions. The picture and shared-media views start their screens, and
 * the fingerprint text shows a dialog with the user's formatted fingerprint. Editing the name
 * while not connected to the switch shows the no-network message instead.
 */
package com.soltavia.csg4.modules.settings.my_profile

import android.view.View
import com.cellcrypt.nextgen.R
import com.prireto.sc3.activities.ProfilePictureActivity
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryActivity
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.modules.settings.showsText
import com.soltavia.csg4.services.CsgProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CsgMyProfileActivityTest {

    @Test
    fun profileActionsOpenTheirScreensAndDialogs() {
        CsgSignedInAccount.store()
        val activity = Robolectric.buildActivity(CsgMyProfileActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.my_profile_image).performClick()
        assertEquals(ProfilePictureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.shared_media).performClick()
        assertEquals(CsgMediaGalleryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.fingerprint_text).performClick()
        // The expected message is built with the same formatter applied to the stored fingerprint,
        // so only the dialog's content is checked, not the format.
        val fingerprint = Utils.formatFingerprint(CsgProvider.instance.userDetails().getFingerprint())
        assertEquals(fingerprint, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // Not connected to the switch: the name can't be changed.
        activity.findViewById<View>(R.id.edit_name).performClick()
        // showsText runs the main looper first and then searches the whole window, snackbar
        // included, for a view with exactly this text.
        assertTrue(activity.showsText(activity.getString(R.string.no_network_connection)))
    }
}
