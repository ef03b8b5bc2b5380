/*
 * Shows the call service's current call and keeps the view in step with it by two paths: the
 * call's state listener posts showState to the main thread, and a ticker reruns showState each
 * second so the duration advances during the call. showState closes the screen once the call is
 * gone or disconnected. The proximity listener holds the wake lock while the sensor reports NEAR.
 * onDestroy drops the listeners, the ticker and the wake lock.
 */
package com.soltavia.csg4.modules.call

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.prireto.sc3.commons.ProximityType
import com.prireto.sc3.utils.WakeLockController
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.services.call.CsgSoundOutputType
import com.soltavia.csg4.utils.CsgUtils
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The screen of the current call: who, its state or duration, hang up, mute, loudspeaker and the
 * keypad (DTMF). Near the ear the screen is turned off.
 */
class CsgCallActivity : AppCompatActivity(), KoinComponent {
    private val callService: CsgCallService by inject()
    private val proximitySensor: CsgProximitySensor by inject()
    private val wakeLockController: WakeLockController by inject()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var stateView: TextView

    /**
     * Posted to the main-thread handler so showState touches views on the UI thread, whichever
     * thread reports the change.
     */
    private val stateListener: (CsgCallState) -> Unit = { handler.post { showState() } }
    private val proximityListener: (ProximityType) -> Unit = {
        if (it == ProximityType.NEAR) wakeLockController.acquire() else wakeLockController.release()
    }
    /**
     * Reposts itself every 1000 ms until onDestroy clears the handler, so an IN_CALL duration is
     * redrawn once a second.
     */
    private val ticker = object : Runnable {
        override fun run() {
            showState()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() returns Unit, so with no current call the elvis ends onCreate here before any
        // view is set or listener added.
        val call = callService.currentCall ?: return finish()
        setContentView(R.layout.csg_call_activity)
        stateView = findViewById(R.id.call_state)
        findViewById<TextView>(R.id.call_contact_name).text = call.contact.displayName
        findViewById<Button>(R.id.call_hangup).setOnClickListener { call.hangup() }
        findViewById<ToggleButton>(R.id.call_mute).setOnCheckedChangeListener { _, checked -> call.setAudioMuted(checked) }
        findViewById<ToggleButton>(R.id.call_speaker).apply {
            // Set from the call's real output before the listener is attached, so this initial
            // check doesn't switch the output.
            isChecked = call.soundOutput == CsgSoundOutputType.LOUDSPEAKER
            setOnCheckedChangeListener { _, checked ->
                call.setSoundOutput(if (checked) CsgSoundOutputType.LOUDSPEAKER else CsgSoundOutputType.INTERNAL_SPEAKER)
            }
        }
        val keypad = findViewById<LinearLayout>(R.id.call_keypad)
        // Twelve keys, one per character, each taking an equal share of the row through width 0
        // and weight 1; a tap sends that single character.
        for (key in "123456789*0#") {
            keypad.addView(Button(this).apply {
                text = key.toString()
                setOnClickListener { call.sendDtmf(key.toString()) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        call.addStateListener(stateListener)
        proximitySensor.addProximityListener(proximityListener)
        handler.post(ticker)
    }

    private fun showState() {
        val call = callService.currentCall
        if (call == null || call.state == CsgCallState.DISCONNECTED) {
            finish()
            return
        }
        stateView.text = if (call.state == CsgCallState.IN_CALL) CsgUtils.formatDuration(call.duration)
        else getString(CsgUtils.stringIdForState(call.state))
    }

    override fun onDestroy() {
        // Clearing every callback stops the ticker and any posted showState on the finished
        // activity.
        handler.removeCallbacksAndMessages(null)
        callService.currentCall?.removeStateListener(stateListener)
        proximitySensor.removeProximityListener(proximityListener)
        // Also released here because the screen can close while the sensor still reports NEAR.
        wakeLockController.release()
        super.onDestroy()
    }
}
