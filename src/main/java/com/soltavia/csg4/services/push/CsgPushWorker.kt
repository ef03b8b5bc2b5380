/*
 * Target of the work requests made for pushes: the worker passes its parameters, which hold the
 * push data, to the push service bound in Koin.
 */
package com.soltavia.csg4.services.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Runs a delivered push through [CsgPushServiceImpl.handlePushMessage], off the main thread.
 */
class CsgPushWorker(context: Context, private val params: WorkerParameters) : Worker(context, params), KoinComponent {

  /**
   * doWork casts this to CsgPushServiceImpl, so Koin must bind that class here.
   */
  private val pushService: CsgPushService by inject()

  override fun doWork(): Result {
    (pushService as CsgPushServiceImpl).handlePushMessage(params)
    // Success is reported whenever handlePushMessage returns, so WorkManager does not retry the
    // push.
    return Result.success()
  }
}
