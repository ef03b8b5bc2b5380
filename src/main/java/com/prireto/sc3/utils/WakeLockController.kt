/*
 * Holds one proximity wake lock and lets callers turn it on and off any number of times.
 */
package com.prireto.sc3.utils

import android.content.Context
import android.os.PowerManager
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Turns the screen off while the phone is held to the ear.
 */
class WakeLockController : KoinComponent {
    private val context: Context by inject()
    private val wakeLock: PowerManager.WakeLock by lazy {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sc3:proximity")
    }

    fun acquire() {
        // The isHeld check keeps repeated calls from stacking reference-counted acquires.
        if (!wakeLock.isHeld) wakeLock.acquire()
    }

    fun release() {
        // Releasing a lock that is not held throws, hence the check.
        if (wakeLock.isHeld) wakeLock.release()
    }
}
