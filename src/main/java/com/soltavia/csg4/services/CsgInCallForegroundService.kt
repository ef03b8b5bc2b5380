/*
 * Keeps the app in the foreground during a call by posting a notification through startForeground
 * in onCreate, and hangs up any current call when the user removes the app's task. Tapping the
 * notification, or its full-screen display, opens the current call's screen, built by the injected
 * starter, or the startup screen when no call is active. Koin resolves both collaborators lazily
 * on first access. Binding is refused, so the service works only when started.
 */
package com.soltavia.csg4.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.call.CsgCallActivityStarter
import com.soltavia.csg4.services.call.CsgCallActivityStarterImpl
import com.soltavia.csg4.services.call.CsgCallService
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A service that ensures the app is not closed during an active call.
 */
class CsgInCallForegroundService : Service(), KoinComponent {

    private val callService: CsgCallService by inject()
    private val callActivityStarter: CsgCallActivityStarter by inject()

    override fun onCreate() {

        super.onCreate()
        // Notification channels exist only from API 26, so on those versions the channel is looked
        // up first and created only when absent, then reused on later service starts.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "CHANNEL_ID_FOREGROUND"
            var notificationChannel = notificationManager.getNotificationChannel(channelId)
            if (notificationChannel == null) {
                notificationChannel = NotificationChannel(
                    channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                notificationChannel.description = getString(R.string.foreground_channel_description)
                notificationManager.createNotificationChannel(notificationChannel)
            }
            NotificationCompat.Builder(applicationContext, channelId)
        } else {
            // Before API 26, the builder takes no channel id.
            @Suppress("DEPRECATION") NotificationCompat.Builder(applicationContext)
        }

        notificationBuilder.setWhen(System.currentTimeMillis())
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_name)
        notificationBuilder.setContentTitle(getString(R.string.call_in_progress))

        // This cast throws if Koin binds another implementation of the starter.
        val currentCall = callService.currentCall
        val callActivityIntent =
            if (currentCall != null) (callActivityStarter as CsgCallActivityStarterImpl).createIntent(
                currentCall,
                null
            )
            else Intent(this, CsgStartupActivity::class.java)

        // SINGLE_TOP lets a target activity already at the top of the stack receive this intent
        // instead of being stacked again.
        callActivityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // FLAG_IMMUTABLE keeps other apps from changing the wrapped intent, and newer Android
        // versions require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(this, 0, callActivityIntent, PendingIntent.FLAG_IMMUTABLE)
        notificationBuilder
            .setFullScreenIntent(pendingIntent, true)

        // The system requires a non-zero id here, so id 1 identifies this notification while the
        // service runs in the foreground.
        startForeground(1, notificationBuilder.build())
    }

    /**
     * When the user swipes the task away, any active call is ended before the default handling
     * runs, so the call does not keep running without the UI.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        callService.currentCall?.hangup()
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
