/*
 * Opens the About settings screen with a signed-in account. It checks that the licences card shows
 * a dialog whose web view loads the open-source URL resource, and that the advanced-info card
 * shows a dialog titled with the advanced_info string whose message begins with the device line.
 */
package com.soltavia.csg4.modules.settings.about

import android.view.View
import android.webkit.WebView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CsgAboutSettingsActivityTest {

    @Test
    fun legalCardsShowTheirPagesAndAdvancedInfoItsDetails() {
        CsgSignedInAccount.store()
        val activity = Robolectric.buildActivity(CsgAboutSettingsActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.licenses_card).performClick()
        val licences = ShadowAlertDialog.getLatestAlertDialog()
        // lastLoadedUrl comes from Robolectric's web view shadow, which records the URL passed to
        // loadUrl without fetching it.
        assertEquals(activity.getString(R.string.web_open_source_url),
            shadowOf(licences.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        activity.findViewById<View>(R.id.advanced_info_card).performClick()
        val info = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.advanced_info), info.title.toString())
        // Only the prefix is checked, because the rest of the message depends on the emulated
        // device.
        assertTrue(info.message.toString().startsWith("Device: "))
    }
}
