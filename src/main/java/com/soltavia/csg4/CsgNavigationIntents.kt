/*
 * Builds Android intents for opening a contact's screen, starting a conversation, choosing an
 * email app and sending a support email. The two contact methods look a contact up by id through
 * CsgProvider. PBX contacts go to PbxListActivity with their first alias and uid; other contacts
 * go to the profile or messaging screens. createEmailChooserIntent finds installed mailto
 * handlers, builds one explicit send intent per app and wraps them in a chooser.
 * createSupportEmailIntent builds its subject and body from string resources and device details.
 */
package com.soltavia.csg4

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.contact_profile.CsgContactProfileActivity
import com.soltavia.csg4.modules.group_profile.CsgGroupProfileActivity
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.utils.CsgContactUtils
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.activities.PbxListActivity
import com.prireto.sc3.utils.Utils

import java.util.Locale

class CsgNavigationIntents {

    fun createContactIntent(context: Context, contactId: Long): Intent {
        // The !! throws if no contact has this id, so callers must pass an existing id.
        val contact = CsgProvider.instance.contactService().findContactById(contactId)!!

        return if (CsgContactUtils.isPbxContact(contact)) {
            // aliases[0] throws if a PBX contact has no aliases.
            Intent(context, PbxListActivity::class.java)
                    .putExtra("ALIAS", contact.aliases[0])
                    .putExtra("UID", contact.uid)
        } else {
            // Groups and single contacts both receive CONTACT_UID but open different profile
            // activities.
            Intent(context,
                    if (contact.isGroup) CsgGroupProfileActivity::class.java
                    else CsgContactProfileActivity::class.java
            ).apply {
                putExtra("CONTACT_UID", contact.uid)
            }
        }
    }

    /**
     * The parameter order is the reverse of createContactIntent: contactId comes first here.
     */
    fun createMessagingIntent(contactId: Long, context: Context): Intent {
        val contact = CsgProvider.instance.contactService().findContactById(contactId)!!

        return if (CsgContactUtils.isPbxContact(contact)) {
            Intent(context, PbxListActivity::class.java)
                    .putExtra("ALIAS", contact.aliases[0])
                    .putExtra("UID", contact.uid)
        } else {
            // Passes the numeric id, not the uid that the profile intents use.
            Intent(context, CsgMessagingActivity::class.java)
                    .putExtra("CONTACT_ID", contact.id)
        }
    }

    /**
     * emailAddress, subject and chooserTitle are string resource ids, which are resolved with
     * context.getString.
     */
    fun createEmailChooserIntent(context: Context, emailAddress: Int, subject: Int, chooserTitle: Int,
                                 attachmentUri: Uri?, body: String?): Intent? {

        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            type = "message/rfc822"
            data = Uri.parse("mailto:")
        }

        // The SENDTO mailto intent is used only to discover email apps. The returned intents use
        // ACTION_SEND with explicit components.
        val emailApps: List<ResolveInfo> = context.packageManager.queryIntentActivities(emailIntent, 0)

        // When no app matches, emailIntents is null and the method returns null.
        val emailIntents = if (emailApps.size > 0) {
            val intents = emailApps.map {
                Intent(Intent.ACTION_SEND).apply {
                    type = "message/rfc822"
                    data = Uri.parse("mailto:")
                    component = ComponentName(it.activityInfo.packageName, it.activityInfo.name)
                }
            }
            ArrayList(intents)
        } else null

        emailIntents?.run {
            val sendEmail = context.getString(emailAddress)
            forEach { intent ->
                if (sendEmail.trim().isNotEmpty()) {
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(sendEmail))
                }

                attachmentUri?.let {
                    intent.putExtra(Intent.EXTRA_STREAM, it)
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(subject))
                intent.putExtra(Intent.EXTRA_TEXT, body)
            }

            // The last app's intent becomes the chooser's main target. It is removed from the list
            // so that EXTRA_INITIAL_INTENTS does not list it twice. Example: three apps give one
            // target and two initial intents, while one app gives an empty array.
            return Intent.createChooser(removeAt(size - 1), context.getString(chooserTitle)).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, toTypedArray())
            }
        }

        return null
    }

    fun createSupportEmailIntent(context: Context, supportEmail: String?, email: String, ticket: String?): Intent {
        // A null ticket appears as the text "null" in the subject and in the token line.
        val supportEmailSubject = "${context.getString(R.string.support_email_subject)} - $ticket"
        val supportEmailIntro = context.getString(R.string.support_email_body).format(email)

        // When getDeviceInfo returns null, the unknown string resource is used as the model.
        val deviceModel = if (Utils.getDeviceInfo() != null) Utils.getDeviceInfo().model
                                        else context.getString(R.string.unknown)
        val deviceOsVersion = Build.VERSION.RELEASE
        val appVersion = CsgSystemUtils.appVersion
        // The format arguments are, in order: model, OS release, app version, email and language
        // code.
        val deviceDetails = context.getString(R.string.support_email_device_details)
                .format(deviceModel, deviceOsVersion, appVersion, email, Locale.getDefault().language)
        val supportEmailBody = "$supportEmailIntro\n\n$deviceDetails\n${context.getString(R.string.support_email_token).format(ticket)}"

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(supportEmail))
            putExtra(Intent.EXTRA_SUBJECT, supportEmailSubject)
            putExtra(Intent.EXTRA_TEXT, supportEmailBody)
        }
        // The chooser is given an empty title.
        return Intent.createChooser(intent, "")
    }
}
