/*
 * Holds small app-wide helpers: it formats call durations, checks battery optimization, maps call
 * states to display strings, and reads and saves the chosen call and message tones. The tones live
 * in a private "tones" preferences file and fall back to the app's raw-resource tones. The tone
 * methods use the Koin-injected Context, so Koin must be started before they are called;
 * formatDuration and stringIdForState use no state.
 */
package com.soltavia.csg4.utils

import android.content.Context
import android.os.PowerManager
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.call.CsgCallState
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Locale
import java.util.concurrent.TimeUnit

object CsgUtils : KoinComponent {
    private val context: Context by inject()
    /**
     * Opened on the first tone read or write, not when the object loads.
     */
    private val tones by lazy { context.getSharedPreferences("tones", Context.MODE_PRIVATE) }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        // Fractions of a second are dropped, not rounded: 1999 ms reads as "0:01".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
        val hours = seconds / 3600
        // Example: 3,725,000 ms is 3725 s, giving hours 1, minutes 3725/60%60 = 2 and seconds 5,
        // so "1:02:05"; 125,000 ms gives "2:05". Locale.US keeps ASCII digits whatever the device
        // locale is.
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
        else String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    /** The battery optimization setting is offered while the app is still optimized. */
    @JvmStatic
    fun shouldShowBatteryOptimization(context: Context): Boolean =
        !(context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    @JvmStatic
    fun getDefaultRingtone(): String = CsgSystemUtils.getDefaultToneUri(false, context).toString()

    /** The tone of incoming calls. */
    @JvmStatic
    fun getIncomingTone(): String = tones.getString(INCOMING_TONE, null) ?: getDefaultRingtone()

    /**
     * apply() writes to disk in the background, but an immediate getIncomingTone already sees the
     * new value.
     */
    @JvmStatic
    fun setIncomingTone(tone: String) = tones.edit().putString(INCOMING_TONE, tone).apply()

    /** The tone of messages. */
    @JvmStatic
    fun getOutgoingTone(): String = tones.getString(OUTGOING_TONE, null) ?: CsgSystemUtils.getDefaultToneUri(true, context).toString()

    @JvmStatic
    fun setOutgoingTone(tone: String) = tones.edit().putString(OUTGOING_TONE, tone).apply()

    /**
     * Changing these keys makes tones saved earlier unreadable, so both getters fall back to the
     * defaults.
     */
    private const val INCOMING_TONE = "incoming_tone"
    private const val OUTGOING_TONE = "outgoing_tone"

    /** The text shown for a call in [state] (the call screen and banner show the duration instead in IN_CALL). */
    @JvmStatic
    fun stringIdForState(state: CsgCallState): Int = when (state) {
        CsgCallState.CONTACTING -> R.string.call_state_contacting
        CsgCallState.RINGING -> R.string.call_state_ringing
        CsgCallState.CONNECTING -> R.string.call_state_connecting
        CsgCallState.SECURING -> R.string.call_state_securing
        CsgCallState.IN_CALL -> R.string.call_in_progress
        CsgCallState.RECONNECTING -> R.string.call_state_reconnecting
        CsgCallState.DISCONNECTING -> R.string.call_state_disconnecting
        CsgCallState.DISCONNECTED -> R.string.call_state_disconnected
        CsgCallState.UNKNOWN -> R.string.call_state_unknown
    }
}
