/*
 * Checks the feature-suggestion screen in two steps. Pressing send with no description shows the
 * empty-description message. A filled description starts an email chooser for a result, and the
 * wrapped email carries the typed text as its body and the feature-suggestion string as its
 * subject.
 */
package com.soltavia.csg4.modules.settings.troubleshooting.feature_suggest

import android.content.Intent
import android.widget.EditText
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.modules.settings.installMailApp
import com.soltavia.csg4.modules.settings.showsText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CsgFeatureSuggestActivityTest {

    @Test
    fun emptySuggestionIsRefusedAndADescribedOneGoesToTheEmailChooser() {
        CsgSignedInAccount.store()
        val activity = Robolectric.buildActivity(CsgFeatureSuggestActivity::class.java).setup().get()
        activity.installMailApp()

        activity.findViewById<android.view.View>(R.id.send_button).performClick()
        assertTrue(activity.showsText(activity.getString(R.string.describe_feature_empty)))

        activity.findViewById<EditText>(R.id.description_text).setText("Dark mode")
        activity.findViewById<android.view.View>(R.id.send_button).performClick()
        // nextStartedActivityForResult is read because the chooser is started for a result with
        // request code 1040. The email itself is the intent wrapped in the chooser's EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(1040, chooser.requestCode)
        val email = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Dark mode", email.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(activity.getString(R.string.feature_suggestion), email.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
