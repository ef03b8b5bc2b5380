/*
 * Wraps one rtstack Session and runs each operation on it as a coroutine on one thread shared by
 * every bridge, so calls made from any thread reach sessions one at a time. connect builds the
 * observer and the session, and every other method assumes it has already run.
 */
package com.prireto.sc3.rtstack

import com.ralsalix.rtstack.Session
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class RtStackSessionBridge(private val sessionId: Long) : CoroutineScope {

    /**
     * Receives control data forwarded by FedSessionObserver.
     */
    interface Listener {
        fun onControlData(index: Int, type: Byte, data: ByteArray)
    }




    private lateinit var session: Session
    private lateinit var sessionObserver: FedSessionObserver
    /**
     * coroutineContext delegates to this scope, so every launch and withContext here runs on the
     * shared dispatcher.
     */
    private val scope = CoroutineScope(rtStackDispatcher)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {

        /**
         * Created lazily on first use and shared by all instances.
         */
        val rtStackDispatcher: ExecutorCoroutineDispatcher by lazy {
            Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        }

    }

    /**
     * Session is assigned inside the coroutine, so connect must be launched before any other call
     * that touches the session.
     */
    fun connect(listener: Listener) = launch {
        // The observer gets its listener before Session.create, so callbacks fired during creation
        // or connect already have it.
        sessionObserver = FedSessionObserver()
            .also {
                it.listener = listener
            }
        session = Session.create(
            sessionId,
            sessionObserver
        )
        session.connect()
    }

    /**
     * Launches run in the order they are queued on the single thread, so a call made after connect
     * finds session assigned.
     */
    fun endSession() = launch { session.end() }

    fun destroySession() = launch { session.destroy() }

    fun sendStreamData(data: ByteArray) = launch {
        session.sendStreamData(data)
    }
    fun sendControlData(type: Byte, data: ByteArray) = launch {
        session.sendControlData(type, data)
    }

    fun recvRawData(data: ByteArray) = launch {
        session.recvRawData(data)
    }

    fun startTicking() = launch {
        session.tick()
    }

    /**
     * Suspends the caller while the read runs on the bridge's thread, after work launched before
     * it.
     */
    suspend fun getAverageJitterInMs(): Int = withContext(coroutineContext) {
        session.getAverageJitterInMs()
    }
}
