package com.soltavia.csg4.services.push

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the pushes the device delivers and hands each, with its data, to [CsgPushWorker].
 */
class CsgPushMessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(message: RemoteMessage) {
    val request = OneTimeWorkRequest.Builder(CsgPushWorker::class.java)
      .setInputData(Data.Builder().putAll(HashMap<String, Any>(message.data)).build())
      .build()
    WorkManager.getInstance(applicationContext).enqueue(request)
  }
}
