/*
 * isRinging drives every choice here. createIntent picks the incoming-call or call screen and adds
 * the contact uid. startCallActivity posts the incoming-call notification first when the call
 * rings, then starts the screen. The notification removes itself through a state listener the
 * first time the call stops ringing.
 */
package com.soltavia.csg4.services.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.modules.incoming_call.CsgIncomingCallActivity
import com.soltavia.csg4.services.CsgNotificationBroadcastReceiver
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Opens the incoming call screen for a call not yet answered, else the call screen. A ringing
 * call is also announced by a notification whose actions answer or reject it, for when the app is
 * in the background.
 */
class CsgCallActivityStarterImpl : CsgCallActivityStarter, KoinComponent {
    private val context: Context by inject()

    override fun startCallActivity(call: CsgCall) {
        // context is injected rather than being this Activity; starting an activity from a
        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        val intent = createIntent(call, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (isRinging(call)) showIncomingCallNotification(call, intent)
        context.startActivity(intent)
    }

    fun createIntent(call: CsgCall, action: String?): Intent {
        val target = if (isRinging(call)) CsgIncomingCallActivity::class.java else CsgCallActivity::class.java
        return Intent(context, target).setAction(action).putExtra("CONTACT_UID", call.contact.uid)
    }

    /**
     * An incoming call still counts as ringing in CONTACTING, RINGING, CONNECTING or RECONNECTING,
     * and an outgoing call never does.
     */
    private fun isRinging(call: CsgCall) =
        call.isIncoming && call.state != CsgCallState.IN_CALL && call.state != CsgCallState.SECURING &&
            call.state != CsgCallState.DISCONNECTED

    private fun showIncomingCallNotification(call: CsgCall, intent: Intent) {
        val manager = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; creating the channel again with the same id
            // keeps the settings it already has.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.incoming_call), NotificationManager.IMPORTANCE_HIGH))
        }
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Each button gets its own broadcast PendingIntent to CsgNotificationBroadcastReceiver,
        // carrying the action acceptCall or rejectCall.
        fun action(name: String) = PendingIntent.getBroadcast(context, name.hashCode(),
            Intent(context, CsgNotificationBroadcastReceiver::class.java).setAction(name), flags)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(context.getString(R.string.incoming_call))
            .setContentText(call.contact.displayName)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(PendingIntent.getActivity(context, 0, intent, flags), true)
            .addAction(0, context.getString(R.string.call_answer), action("acceptCall"))
            .addAction(0, context.getString(R.string.call_reject), action("rejectCall"))
            .build()
        manager.notify(NOTIFICATION_ID, notification)
        // An object rather than a lambda, so that invoke can pass itself as this to
        // removeStateListener. It runs on each state change and, the first time the call is no
        // longer ringing (for example on IN_CALL or DISCONNECTED), cancels the notification and
        // removes itself.
        call.addStateListener(object : (CsgCallState) -> Unit {
            override fun invoke(state: CsgCallState) {
                if (!isRinging(call)) {
                    manager.cancel(NOTIFICATION_ID)
                    call.removeStateListener(this)
                }
            }
        })
    }

    companion object {
        const val CHANNEL_ID = "CHANNEL_ID_INCOMING_CALL"
        /**
         * A fixed id, so a later incoming call replaces the earlier notification.
         */
        const val NOTIFICATION_ID = 3
    }
}
