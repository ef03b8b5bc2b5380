/*
 * Checks the preferences screen. The screenshot switch stores its setting and sets FLAG_SECURE on
 * the window, and the voice-note preview, resend and call-rating switches each flip their stored
 * value. Clearing conversations, clearing calls and resetting image quality each need a
 * confirmation and then show their toast. The auto-download screen is also secure and stores the
 * option chosen for images.
 */
package com.soltavia.csg4.modules.settings.preferences

import android.app.AlertDialog
import android.view.View
import android.view.WindowManager
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadActivity
import com.soltavia.csg4.modules.settings.preferences.automatic_download.CsgAutoDownloadOption
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CsgPreferencesSettingsActivityTest {

    /**
     * Presses the latest dialog's positive button and runs the main looper, so the confirmed
     * action and its toast happen before the caller checks.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun switchesAreStoredClearingsConfirmAndAutoDownloadIsChosenPerType() {
        CsgSignedInAccount.store()
        val userDetails = CsgProvider.instance.userDetails()
        val activity = Robolectric.buildActivity(CsgPreferencesSettingsActivity::class.java).setup().get()

        // The test asserts true after one click, so it expects screenshot prevention to start off.
        activity.findViewById<CsgSwitch>(R.id.screenshots_switch).performClick()
        assertTrue(userDetails.getSetting(CsgUserDetailsKey.PREVENT_SCREENSHOT))
        // FLAG_SECURE must be set on the window right away, as a bit in the window attributes.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Voice-note preview is kept in private storage, not in the user settings the other
        // switches use. Its value is read from there before and after the click.
        val voiceNotePreview = PrivateStorage.getBoolean(PrivateKey.VOICE_NOTE_PREVIEW)
        activity.findViewById<CsgSwitch>(R.id.vn_preview_switch).performClick()
        assertEquals(!voiceNotePreview, PrivateStorage.getBoolean(PrivateKey.VOICE_NOTE_PREVIEW))
        val resend = userDetails.getSetting(CsgUserDetailsKey.RESEND_MSG)
        activity.findViewById<CsgSwitch>(R.id.resend_switch).performClick()
        assertEquals(!resend, userDetails.getSetting(CsgUserDetailsKey.RESEND_MSG))
        val callRating = userDetails.getSetting(CsgUserDetailsKey.CALL_RATING)
        activity.findViewById<CsgSwitch>(R.id.call_rating_switch).performClick()
        assertEquals(!callRating, userDetails.getSetting(CsgUserDetailsKey.CALL_RATING))

        activity.findViewById<View>(R.id.clear_conversations_card).performClick()
        confirm()
        assertEquals(activity.getString(R.string.conversations_deleted), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.clear_calls_card).performClick()
        confirm()
        assertEquals(activity.getString(R.string.calls_deleted), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.reset_image_card).performClick()
        confirm()
        assertEquals(activity.getString(R.string.image_quality_removed), ShadowToast.getTextOfLatestToast())
        // Resetting image quality must also leave the IMAGE_QUALITY setting false.
        assertFalse(userDetails.getSetting(CsgUserDetailsKey.IMAGE_QUALITY))

        activity.findViewById<View>(R.id.auto_download_card).performClick()
        val autoDownloadIntent = shadowOf(activity).nextStartedActivity
        assertEquals(CsgAutoDownloadActivity::class.java.name, autoDownloadIntent.component!!.className)
        val autoDownload = Robolectric.buildActivity(CsgAutoDownloadActivity::class.java, autoDownloadIntent).setup().get()
        // The auto-download screen must be secure too, because screenshot prevention was turned on
        // earlier in this test.
        assertTrue(autoDownload.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        autoDownload.findViewById<View>(R.id.images).performClick()
        // The dialog's items are clicked by the option's ordinal, so the test expects the choices
        // to be listed in the enum's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(CsgAutoDownloadOption.WIFI.ordinal)
        ShadowLooper.idleMainLooper()
        // The chosen option's name must be both stored under the image key and shown in the images
        // row.
        assertEquals(CsgAutoDownloadOption.WIFI.optionName, PrivateStorage.getString(PrivateKey.AUTO_DOWNLOAD_IMAGE))
        assertEquals(CsgAutoDownloadOption.WIFI.optionName,
            autoDownload.findViewById<android.widget.TextView>(R.id.images_option).text.toString())
    }
}
