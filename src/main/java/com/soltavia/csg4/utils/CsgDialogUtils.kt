package com.soltavia.csg4.utils

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.services.user_details.CsgUserDetails
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The app's dialogs, handed out as builders: the screen shows them when it applies its parameters.
 */
object CsgDialogUtils : KoinComponent {
    private val userDetails: CsgUserDetails by inject()

    @JvmStatic
    fun getDialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context)

    /** A titled message with an OK button. */
    @JvmStatic
    fun createDialog(context: Context, titleId: Int, message: String?): AlertDialog.Builder =
        getDialogBuilder(context)
            .setTitle(titleId)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)

    @JvmStatic
    fun createDialog(context: Context, titleId: Int, messageId: Int): AlertDialog.Builder =
        createDialog(context, titleId, context.getString(messageId))

    /** Asks before doing something: [onConfirm] runs only on OK. */
    @JvmStatic
    fun createConfirmationDialog(context: Context, titleId: Int, message: String?, onConfirm: () -> Unit): AlertDialog.Builder =
        createDialog(context, titleId, message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)

    @JvmStatic
    fun createConfirmationDialog(context: Context, titleId: Int, messageId: Int, onConfirm: () -> Unit): AlertDialog.Builder =
        createConfirmationDialog(context, titleId, context.getString(messageId), onConfirm)

    /** One option out of [radioOptionTexts]; picking it closes the dialog and passes its position on. */
    @JvmStatic
    fun createRadioButtonDialogBuilder(
        context: Context,
        titleTextId: Int,
        radioOptionTexts: Array<String>,
        initialRadioSelectionIndex: Int,
        onRadioOptionSelected: (Int) -> Unit
    ): AlertDialog.Builder =
        getDialogBuilder(context)
            .setTitle(titleTextId)
            .setSingleChoiceItems(radioOptionTexts, initialRadioSelectionIndex) { dialog, which ->
                dialog.dismiss()
                onRadioOptionSelected(which)
            }
            .setNegativeButton(android.R.string.cancel, null)

    /** A text field holding [text]; OK passes the edited text on. */
    @JvmStatic
    fun createEditDialog(context: Context, titleId: Int, text: String?, onDone: (String) -> Unit): AlertDialog.Builder {
        val input = EditText(context).apply { setText(text) }
        return getDialogBuilder(context)
            .setTitle(titleId)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onDone(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
    }

    /** The user's key fingerprint, for comparing with a peer's copy. */
    @JvmStatic
    fun createFingerprintDialog(context: Context, cancelable: Boolean): AlertDialog.Builder =
        getDialogBuilder(context)
            .setMessage(Utils.formatFingerprint(userDetails.getFingerprint()))
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, null)
}
