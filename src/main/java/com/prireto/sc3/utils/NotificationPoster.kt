/*
 * Keeps two fixed notifications in step with current state instead of posting one per event.
 * updateNotifications recreates the channels, sums unread counts over all loaded conversations and
 * sums the missed-call counts, then posts or cancels each notification by its fixed id. The
 * message channel id encodes the tone and the vibrate flag, so changing either setting gives a new
 * channel, and the stale ones are deleted. missedCallCounts is a public mutable map that is read
 * only inside updateNotifications.
 */
package com.prireto.sc3.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The notifications of unread messages (all conversations) and missed calls (counted per contact
 * uid), and the message channel with the user's tone and vibration.
 */
class NotificationPoster : KoinComponent {
    /**
     * Injected lazily from Koin on first use.
     */
    private val context: Context by inject()
    private val userDetails: CsgUserDetails by inject()
    private val conversationService: CsgConversationService by inject()

    /**
     * The calls notification shows the sum of all values, so a key set to 0 or removed drops out
     * of the count.
     */
    val missedCallCounts = mutableMapOf<String, Int>()

    /**
     * Looked up again on each access.
     */
    private val manager get() = NotificationManagerCompat.from(context)

    /**
     * A channel's tone and vibration cannot change once created, so each setting combination
     * gets its own channel.
     */
    private fun messageChannelId(): String {
        val tone = userDetails.getTone(false)
        val vibrate = userDetails.getSetting(CsgUserDetailsKey.MSG_VIBRATE)
        // For example, a tone whose hashCode is 12345 with vibration on gives
        // "messages_12345_true".
        return "messages_${tone.hashCode()}_$vibrate"
    }

    fun updateNotificationChannels() {
        // Channels exist only from Android 8.0; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val systemManager = context.getSystemService(NotificationManager::class.java)
        // The "messages_" prefix filter leaves the calls channel alone.
        systemManager.notificationChannels.filter { it.id.startsWith("messages_") && it.id != messageChannelId() }
            .forEach { systemManager.deleteNotificationChannel(it.id) }
        // Recreating an existing channel does not change its sound or vibration, which is why
        // these settings are part of the id.
        systemManager.createNotificationChannel(
            NotificationChannel(messageChannelId(), context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH).apply {
                val tone = userDetails.getTone(false)
                // An empty tone setting means a silent channel.
                setSound(if (tone.isEmpty()) null else Uri.parse(tone), null)
                enableVibration(userDetails.getSetting(CsgUserDetailsKey.MSG_VIBRATE))
            })
        systemManager.createNotificationChannel(
            NotificationChannel(CALLS_CHANNEL, context.getString(R.string.notification_channel_calls), NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Safe to call repeatedly: both notifications are either reposted under the same id or
     * cancelled.
     */
    fun updateNotifications() {
        updateNotificationChannels()
        // For example, conversations with 2 and 3 unread give 5 in the text.
        val unread = conversationService.loadConversations().sumBy { it.unreadCount }
        // With message notifications switched off, the notification is cancelled even while
        // messages are unread.
        if (unread > 0 && userDetails.getSetting(CsgUserDetailsKey.MSG_NOTIFICATION)) {
            manager.notify(MESSAGES_ID, build(messageChannelId(), context.getString(R.string.notification_new_messages, unread)))
        } else {
            manager.cancel(MESSAGES_ID)
        }
        // For example, counts of 1 and 2 under two uids give 3.
        val missed = missedCallCounts.values.sum()
        if (missed > 0) {
            manager.notify(CALLS_ID, build(CALLS_CHANNEL, context.getString(R.string.notification_missed_calls, missed)))
        } else {
            manager.cancel(CALLS_ID)
        }
    }

    /**
     * Both notifications share the title, icon and tap action. Tapping opens the app's launch
     * activity and removes the notification.
     */
    private fun build(channel: String, text: String) = NotificationCompat.Builder(context, channel)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(text)
        .setAutoCancel(true)
        .setContentIntent(context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
        })
        .build()

    companion object {
        // Fixed ids, one per kind, so reposting replaces that kind's notification.
        const val MESSAGES_ID = 4
        const val CALLS_ID = 2
        const val CALLS_CHANNEL = "missed_calls"
    }
}
