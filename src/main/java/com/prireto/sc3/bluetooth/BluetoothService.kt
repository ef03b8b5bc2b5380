/*
 * Starts and stops the SCO audio link through AudioManager according to the user's Bluetooth
 * setting, and tracks the link through the SCO state broadcast. refresh is the entry point after
 * the setting changes. When the setting is on, it starts the link and the listener; when it is
 * off, it stops the link and resets state.
 */
package com.prireto.sc3.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.services.user_details.CsgUserDetails
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Routes call audio to a Bluetooth headset over SCO when the Bluetooth setting is on.
 */
class BluetoothService : KoinComponent {
    private val context: Context by inject()
    private val userDetails: CsgUserDetails by inject()
    /**
     * The AudioManager is fetched from the context on each use rather than kept.
     */
    private val audioManager get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var scoReceiver: BroadcastReceiver? = null

    var state = BluetoothState.UNPAIRED
        private set

    private fun isEnabled() = userDetails.getSetting(CsgUserDetailsKey.BLUETOOTH)

    fun startBluetooth() {
        // Nothing happens while the setting is off or while the device offers no SCO outside a
        // call.
        if (isEnabled() && audioManager.isBluetoothScoAvailableOffCall) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        }
    }

    fun stopBluetooth() {
        audioManager.isBluetoothScoOn = false
        audioManager.stopBluetoothSco()
        // The state is reset here rather than waiting for the broadcast.
        state = BluetoothState.UNPAIRED
    }

    /** Follows the SCO link, so [state] says whether a headset carries the audio. */
    fun startScoCallback() {
        // The receiver is registered at most once. Later calls, such as each refresh with the
        // setting on, return here.
        if (scoReceiver != null) return
        scoReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra counts as an error and so maps to UNPAIRED.
                val scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
                state = if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) BluetoothState.PAIRED else BluetoothState.UNPAIRED
            }
        }
        context.registerReceiver(scoReceiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
    }

    /** Applies a changed Bluetooth setting. */
    fun refresh() {
        if (isEnabled()) {
            startBluetooth()
            startScoCallback()
        } else {
            stopBluetooth()
        }
    }
}
