package com.soltavia.csg4.services.signalling

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.application.CsgDeviceNotification
import com.soltavia.csg4.services.network.CsgConnectionType
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.sstack.connection.Connection
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.trustmanagers.CertificateManagerImpl
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.messaging.structs.MessageNotification
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class SignallingImpl : CsgSignalling, SStack.SignallingListener, Connection.ConnectionListener, CoroutineScope, KoinComponent {

  private val dispatchers by inject<CsgDispatchers>()

  private val job: Job = Job()

  /**
   * disconnect cancels only the children of job, so job stays active and later launch calls still
   * run.
   */
  override val coroutineContext: CoroutineContext = dispatchers.default + job

  lateinit var connection: Connection

  // -1 means no SStack session is open
  var handle: Long = -1

  var callback: SignallingCallback? = null

  var onConnectionNotification: (() -> Unit)? = null

  var onMessageStatus: ((String, DbMessageStatus) -> Unit)? = null

  var onDeviceNotification: ((CsgDeviceNotification) -> Unit)? = null

  var onConnectionState: ((SStack.ConnectionState) -> Unit)? = null

  /**
   * The pinned key of the switch, read once at construction from the stored certificates; null
   * when none is stored for "switch".
   */
  val switchPinnedKey: String? =
    CertificateManagerImpl.getInstance()
      .loadCertificates(GlobalStorage.getString(GlobalKey.API_URL))[CsgConnectionType.SWITCH.name.toLowerCase()]

  var connectionState: Connection.ConnectionState? = null

  val pendingMessages: MutableList<String> = mutableListOf()

  private val maxRetries = 5

  /**
   * Closes the SStack session before the Connection. Resetting handle ends the startTick loop.
   * The settings path and the Connection's notify thread both come here: the handle is taken and
   * reset in one step, so it is disconnected once.
   */
  fun disconnect() {
    val stack = synchronized(this) { handle.also { handle = -1 } }
    if (stack != -1L) {
      SStack.disconnect(stack)
    }
    // No connection is assigned until the connect loop first runs.
    if (hasConnection() && connection.state != Connection.ConnectionState.DISCONNECTED) {
      connection.disconnect()
    }
    job.children.forEach { it.cancel() }
  }

  fun hasHandle(): Boolean {
    return handle != -1L
  }

  fun hasConnection(): Boolean = ::connection.isInitialized

  fun isConnected(): Boolean {
    // True only when a handle is open and both the SStack and Connection layers report CONNECTED.
    return hasHandle() &&
      SStack.ConnectionState.fromValue(SStack.doGetConnectionState(handle)) == SStack.ConnectionState.CONNECTED &&
      connection.state == Connection.ConnectionState.CONNECTED
  }

  fun onNotificationReceived(notification: MessageNotification) {
    if (notification.type == SStack.NotificationType.MSG_STATUS) {
      onMessageStatus?.invoke(
        notification.payload.guid,
        Utils.getDbMessageStatus(notification.payload.status)
      )
    } else {
      // Every notification type other than MSG_STATUS ends up here.
      onConnectionNotification?.invoke()
    }
  }

  // Re-sends the queued push data every 2 seconds while no call is active, at most maxRetries times, then drops the queue
  fun checkQueue() {
    launch {
      if (pendingMessages.isNotEmpty()) {
        var retries = 0
        // At most 5 passes, about 10 seconds in all. The loop stops early once a call becomes
        // active.
        while (!CsgProvider.instance.callService().hasActiveCall() && retries < maxRetries) {
          pendingMessages.forEach { SStack.putRawPushData(handle, it) }
          delay(2000)
          retries++
        }
        // Cleared even if sending stopped early, so unsent entries are dropped.
        pendingMessages.clear()
      }
    }
  }

  fun startTick() {
    launch {
      // Also stops when disconnect cancels this coroutine during delay.
      while (hasHandle()) {
        SStack.oneSecondTick(handle)
        delay(1000)
      }
    }
  }
}
