/*
 * Holds default setting strings built from app resources through a Koin-injected Context, read
 * once when the object is first used. The ringtone and notification defaults are android.resource
 * URIs made from the package name and a raw resource id.
 */
package com.soltavia.csg4.storage

import android.content.Context

import com.cellcrypt.nextgen.R

import java.io.File

import org.koin.core.KoinComponent
import org.koin.core.inject

object PrivateKeyDefaultValue : KoinComponent {

    private val contextLazy: Lazy<Context> = inject()

    val contactStatus: String = contextLazy.value.getString(R.string.contact_status)
    val showStatusIndicatorDefault = contextLazy.value.resources.getBoolean(R.bool.show_status_indicator_default).toString()
    val ringtoneUri = "android.resource://" + contextLazy.value.packageName + File.separator + R.raw.ringtone
    val notificationUri = "android.resource://" + contextLazy.value.packageName + File.separator + R.raw.notification

}
