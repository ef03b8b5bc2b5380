/*
 * Handles the reject and accept actions sent from call notifications, acting on whichever call the
 * injected call service currently holds. Accepting answers the call and then opens the call screen
 * so the user lands in the active call.
 */
package com.soltavia.csg4.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.services.call.CsgCallService

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * [CsgNotificationBroadcastReceiver] catches notification actions
 */
class CsgNotificationBroadcastReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Resolved lazily through Koin on first access, so the service is fetched only when a
     * broadcast arrives.
     */
    private val callService by inject<CsgCallService>()

    override fun onReceive(context: Context, intent: Intent) {
        // With no current call, nothing happens, and other actions are ignored.
        when (intent.action) {
            "rejectCall" -> callService.currentCall?.hangup()
            "acceptCall" -> callService.currentCall?.let {
                it.answer()
                // The receiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required
                // to start the call screen from here.
                context.startActivity(Intent(context, CsgCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

}
