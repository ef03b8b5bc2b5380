/*
 * Shows the current call's contact with answer and reject buttons, and closes at once if there is
 * no call. Answering hands over to CsgCallActivity; rejecting hangs up. A state listener closes
 * the screen when the call turns DISCONNECTED and is removed in onDestroy.
 */
package com.soltavia.csg4.modules.incoming_call

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgCallState
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A ringing incoming call: who calls, answer or reject.
 */
class CsgIncomingCallActivity : AppCompatActivity(), KoinComponent {
    private val callService: CsgCallService by inject()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * finish is posted to the main-thread handler so it runs on the UI thread, whichever thread
     * reports the state.
     */
    private val stateListener: (CsgCallState) -> Unit = {
        if (it == CsgCallState.DISCONNECTED) handler.post { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val call = callService.currentCall ?: return finish()
        setContentView(R.layout.csg_incoming_call_activity)
        findViewById<TextView>(R.id.call_contact_name).text = call.contact.displayName
        findViewById<Button>(R.id.call_answer).setOnClickListener {
            call.answer()
            startActivity(Intent(this, CsgCallActivity::class.java))
            finish()
        }
        findViewById<Button>(R.id.call_reject).setOnClickListener {
            call.hangup()
            finish()
        }
        call.addStateListener(stateListener)
    }

    override fun onDestroy() {
        // Removed from whatever call is current at destroy time; with none, nothing is removed.
        callService.currentCall?.removeStateListener(stateListener)
        super.onDestroy()
    }
}
