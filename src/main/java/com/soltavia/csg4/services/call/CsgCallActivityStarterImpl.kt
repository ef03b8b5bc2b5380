package com.soltavia.csg4.services.call

import android.content.Context
import android.content.Intent
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.modules.incoming_call.CsgIncomingCallActivity
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Opens the incoming call screen for a call not yet answered, else the call screen.
 */
class CsgCallActivityStarterImpl : CsgCallActivityStarter, KoinComponent {
    private val context: Context by inject()

    override fun startCallActivity(call: CsgCall) {
        context.startActivity(createIntent(call, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun createIntent(call: CsgCall, action: String?): Intent {
        val ringing = call.isIncoming && call.state != CsgCallState.IN_CALL && call.state != CsgCallState.SECURING
        val target = if (ringing) CsgIncomingCallActivity::class.java else CsgCallActivity::class.java
        return Intent(context, target).setAction(action).putExtra("CONTACT_UID", call.contact.uid)
    }
}
