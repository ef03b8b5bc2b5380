package com.soltavia.csg4.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.soltavia.csg4.services.app_details.CsgAppDetails
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * What the app knows about the device and itself: versions, network state, default tones.
 */
object CsgSystemUtils : KoinComponent {
    private val context: Context by inject()
    private val appDetails: CsgAppDetails by inject()

    /** The app's version name, e.g. "3.139.3". */
    @JvmStatic
    val appVersion: String
        get() = appDetails.getVersionName()

    @JvmStatic
    fun osVersion(): String = Build.VERSION.RELEASE

    @JvmStatic
    fun deviceDescription(context: Context): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** Version name and build number. */
    @JvmStatic
    fun getBuildDetails(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0)
            .let { "$appVersion (${PackageInfoCompat.getLongVersionCode(it)})" }

    /** The app's own tone (a raw resource): the message one, or the call ringtone. */
    @JvmStatic
    fun getDefaultToneUri(isMessage: Boolean, context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/raw/${if (isMessage) "notification" else "ringtone"}")

    @JvmStatic
    fun hasInternetConnection(): Boolean =
        capabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    @JvmStatic
    fun isWifiConnected(): Boolean =
        capabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    private fun capabilities(): NetworkCapabilities? =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .let { it.getNetworkCapabilities(it.activeNetwork) }
}
