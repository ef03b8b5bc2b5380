package com.soltavia.csg4.modules.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Test helper: whether a view of the activity (a snackbar's included) shows [text]. */
fun Activity.showsText(text: String): Boolean {
    ShadowLooper.idleMainLooper()
    fun View.has(): Boolean = (this is TextView && this.text.toString() == text) ||
        (this is ViewGroup && (0 until childCount).any { getChildAt(it).has() })
    return window.decorView.has()
}

/** Test helper: waits (up to 10 s) for work handed to other threads to come back to the main looper. */
fun Activity.waitUntilShown(text: String) {
    val end = System.currentTimeMillis() + 10_000
    while (!showsText(text) && System.currentTimeMillis() < end) Thread.sleep(50)
}

/** Test helper: a mail app on the device, so that e-mail choosers can be built. */
fun Activity.installMailApp() {
    shadowOf(packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "com.example.mail.Compose" } })
}
