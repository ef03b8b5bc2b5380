/*
 * Holds a single high-performance Wi-Fi lock, built with the controller; acquire and release
 * switch it, each checking the held state first.
 */
package com.soltavia.csg4.utils

import android.content.Context
import android.net.wifi.WifiManager
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgWifiLockController : KoinComponent {
    private val context: Context by inject()

    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * With reference counting off, one release undoes any number of acquires.
     */
    private val wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CSG_Wifi_Lock")
        .apply { setReferenceCounted(false) }

    /** Keeps Wi-Fi at full power while Wi-Fi is on, for a call. */
    fun acquire() {
        // The lock is taken only while Wi-Fi is switched on.
        if (wifiManager.isWifiEnabled && !wifiLock.isHeld) wifiLock.acquire()
    }

    fun release() {
        if (wifiLock.isHeld) wifiLock.release()
    }
}
