package com.prireto.sc3.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.android.material.snackbar.Snackbar
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.storage.dao.DbContact
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import java.io.File
import org.koin.core.Koin
import org.koin.core.context.KoinContextHandler

object ArchiverUtils {

    /** The Koin the app started. */
    @JvmStatic
    fun getGlobalKoin(): Koin = KoinContextHandler.get()

    /** Wipes what the app keeps on the device: its private directories and its external files. */
    @JvmStatic
    fun clearApplicationData(context: Context) {
        File(context.applicationInfo.dataDir).listFiles()?.filter { it.name != "lib" }?.forEach { it.deleteRecursively() }
        context.getExternalFilesDir(null)?.deleteRecursively()
        context.externalCacheDir?.deleteRecursively()
    }

    /** A content:// uri through which other apps may read [file]. */
    @JvmStatic
    fun getContentUri(file: File): Uri = getGlobalKoin().get<CsgFileOperations>().getUriForFile(file)

    @JvmStatic
    fun showSnackbar(view: View, message: String?) = Snackbar.make(view, message.orEmpty(), Snackbar.LENGTH_LONG).show()

    @JvmStatic
    fun showSnackbar(view: View, messageId: Int) = showSnackbar(view, view.context.getString(messageId))

    @JvmStatic
    fun showKeyboard(activity: Activity, inputMethodManager: InputMethodManager, view: View) {
        view.requestFocus()
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity, inputMethodManager: InputMethodManager, view: View) {
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Puts the cursor in [input] and brings up the keyboard for it. */
    @JvmStatic
    fun focusInput(activity: Activity, root: View, input: EditText) =
        showKeyboard(activity, activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager, input)

    @JvmStatic
    fun showInputError(input: EditText, message: String?) {
        input.error = message
    }

    /** One line per item, each after a bullet. */
    @JvmStatic
    fun getPointedList(items: List<String>): String = items.joinToString("\n") { "\u2022 $it" }

    @JvmStatic
    fun isArchiveEnabled(): Boolean = CsgProvider.instance.archiver().isEnabled()

    /** Whether [contact] is the archive contact, the one archived copies go to. */
    @JvmStatic
    fun isArchiver(contact: DbContact): Boolean = contact.uid == CsgProvider.instance.archiver().archiverUid

    /** An archive contact's key is an X25519 public key: 32 bytes. */
    @JvmStatic
    fun isValidKey(key: ByteArray?): Boolean = key?.size == 32

    /** Records that the archive contact sent a key that isn't one; the key is not stored. */
    @JvmStatic
    fun reportInvalidKey() = Logger.error("ArchiverUtils", "Invalid archiver key")

    @JvmStatic
    fun hasAccountUid(): Boolean = getAccountUid() != null

    /** The signed-in user's uid. */
    @JvmStatic
    fun getAccountUid(): String? = PrivateStorage.getString(PrivateKey.USER_UID)
}
