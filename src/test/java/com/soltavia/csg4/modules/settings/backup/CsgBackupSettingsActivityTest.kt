/*
 * Tests the Backup settings screen and a full backup round trip. The first test checks that the
 * two cards open the import and export screens. The second seeds two contacts with one message
 * each, exports them through the export screen with a password into an .scm file, empties the
 * tables and opens the file through the startup activity to reach the import screen. There, a
 * wrong password must fail without restoring anything, the right one must restore each message
 * under its contact, and a file that is not a backup must be refused. pick answers the document
 * picker, and importWith types a password and reads the error label.
 */
package com.soltavia.csg4.modules.settings.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cellcrypt.nextgen.R
import com.prireto.sc3.storage.dao.DbMessage
import com.soltavia.csg4.modules.export_backup.CsgExportBackupActivity
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactOrigin
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    @Test
    fun conversationsExportedWithAPasswordComeBackFromTheScmFileOnlyWithThatPassword() {
        CsgSignedInAccount.store()
        val agent = CsgProvider.instance.storageAgent()
        // Each contact gets one message in the conversation found for it. The test relies on
        // createContact leaving a conversation that findByContactId can return.
        for (name in listOf("bob", "cid")) {
            val contact = agent.contactRepository.createContact("uid-$name", "$name@example.com", name, 1, CsgContactOrigin.LOCAL_CREATION)
            agent.messageDao.insert(DbMessage(null, agent.conversationRepository.findByContactId(contact.id).id, Date(), true, true, "g-$name", 0, null, "hi $name"))
        }
        val settings = Robolectric.buildActivity(CsgBackupSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.export_card).performClick()
        // The export screen is built from the intent the settings screen started, so it gets
        // whatever extras that screen put in.
        val export = Robolectric.buildActivity(CsgExportBackupActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        export.findViewById<EditText>(R.id.export_backup_password).setText("pass1")
        export.findViewById<EditText>(R.id.export_backup_file_name).setText("mine")
        val file = File(export.getExternalFilesDir(null), "mine.scm")
        // pick answers the create-document request with this file and returns the request. The
        // title extra shows the proposed name: the typed "mine" plus the .scm extension gives
        // "mine.scm".
        assertEquals("mine.scm", pick(export, R.id.export_backup_button, file, Intent.ACTION_CREATE_DOCUMENT).getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(export.isFinishing)
        // The message text must not appear in the raw file bytes, so the export does not store it
        // as plain text.
        assertFalse(String(file.readBytes()).contains("hi bob"))

        // The app loses them; the .scm opened from a chat goes through the launcher to the import screen.
        agent.daoSession.run { listOf(dbMessageDao, dbConversationDao, dbContactDao, dbContactAliasDao, dbContactProfileCardDao).forEach { it.deleteAll() } }
        // A VIEW intent on the file goes to the startup activity. The intent it starts next is
        // used to build the import screen, as when a chat opens the file.
        val home = Robolectric.buildActivity(CsgStartupActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        val importing = Robolectric.buildActivity(CsgImportBackupActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("mine.scm", importing.findViewById<TextView>(R.id.import_backup_file).text.toString())
        // A wrong password must show the authentication error and leave the emptied message table
        // at zero rows.
        assertEquals("Authentication failed", importWith(importing, "wrong"))
        assertEquals(0L, agent.messageDao.count())
        importWith(importing, "pass1")
        assertTrue(importing.isFinishing)
        // Sorting by text makes the check independent of import order. Each message is traced
        // through its conversation to its contact, so "hi bob" must come back linked to "uid-bob".
        assertEquals(listOf("hi bob" to "uid-bob", "hi cid" to "uid-cid"), agent.messageDao.loadAll()
            .map { it.text to agent.contactDao.load(agent.conversationDao.load(it.conversationId).contactId).uid }.sortedBy { it.first })

        // A chosen file that is no backup.
        val other = Robolectric.buildActivity(CsgImportBackupActivity::class.java).setup().get()
        // A plain text file is picked to check that import refuses what is not a backup, even with
        // a password.
        pick(other, R.id.import_backup_choose, File(other.filesDir, "notes.txt").apply { writeText("notes") }, Intent.ACTION_OPEN_DOCUMENT)
        assertEquals("The file is not a valid backup file", importWith(other, "pass1"))
    }

    /** Taps [button] and answers the document picker it opens with [file]. */
    private fun pick(activity: Activity, button: Int, file: File, action: String): Intent {
        activity.findViewById<View>(button).performClick()
        // The tap must have started an activity for result. The request taken here is answered
        // below.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // receiveResult delivers RESULT_OK with the file's URI as the data, the same as a user
        // choosing the file in the picker.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return request.intent
    }

    /**
     * Types the password, taps import and returns the error label's text straight after the click,
     * so any error must already be shown when the click returns.
     */
    private fun importWith(activity: Activity, password: String): String {
        activity.findViewById<EditText>(R.id.import_backup_password).setText(password)
        activity.findViewById<View>(R.id.import_backup_button).performClick()
        return activity.findViewById<TextView>(R.id.import_backup_error).text.toString()
    }
}
