package com.soltavia.csg4.modules.settings.backup

import android.view.View
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.modules.export_backup.CsgExportBackupActivity
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CsgBackupSettingsActivityTest {

    @Test
    fun importAndExportCardsOpenTheirScreens() {
        CsgSignedInAccount.store()
        val activity = Robolectric.buildActivity(CsgBackupSettingsActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.import_card).performClick()
        assertEquals(CsgImportBackupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.export_card).performClick()
        assertEquals(CsgExportBackupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
