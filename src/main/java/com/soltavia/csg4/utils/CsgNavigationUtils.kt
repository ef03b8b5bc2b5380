/*
 * Lets code outside a Koin scope, such as Java callers of these static members, build navigation
 * intents. Each call forwards its arguments unchanged to the CsgNavigationIntents instance that
 * Koin injects.
 */
package com.soltavia.csg4.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.soltavia.csg4.CsgNavigationIntents
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Static access to the [CsgNavigationIntents] that Koin holds.
 */
object CsgNavigationUtils : KoinComponent {
    /**
     * Resolved lazily on first use, so Koin must have this definition loaded before any method
     * here is called.
     */
    private val intents: CsgNavigationIntents by inject()

    @JvmStatic
    fun createMessagingIntent(contactId: Long, context: Context): Intent = intents.createMessagingIntent(contactId, context)

    @JvmStatic
    fun createEmailChooserIntent(context: Context, emailAddress: Int, subject: Int, chooserTitle: Int,
                                 attachmentUri: Uri?, body: String?): Intent? =
        intents.createEmailChooserIntent(context, emailAddress, subject, chooserTitle, attachmentUri, body)
}
