/*
 * Keeps the signalling stack connected or disconnected to match the user's online setting,
 * Internet availability and any manual disconnect. Each trigger calls connectIfNeeded, which makes
 * the whole decision. Triggers include a settings change, a signalling state change, the app
 * returning to the foreground and outside callers such as the network callback. connectIfNeeded
 * either starts a single retry coroutine that rebuilds the Connection every 5 seconds, or
 * disconnects a live connection that is no longer wanted. The two boolean flags are the state
 * these entry points share. registerListeners reads the provider's user details and signalling
 * stack, so both must be available when it runs.
 */
package com.soltavia.csg4.services.connection


import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.applifecycle.CsgApplicationLifecycle
import com.soltavia.csg4.services.applifecycle.CsgLifeCycleEvent
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.MainApplication
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.sstack.connection.Connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

import kotlin.coroutines.CoroutineContext

/**
 * Connects and disconnects the signalling stack depending on the user's
 * online setting, the Internet connection and app lifecycle events.
 */
internal class ConnectionControllerImpl :
    CsgConnectionController,
    CoroutineScope,
    KoinComponent {
    /**
     * Set by disconnect and cleared only by connect. While it is true, connectIfNeeded disconnects
     * instead of connecting and the retry loop stops, so later triggers do not undo the user's
     * choice.
     */
    private var disconnectedByUser: Boolean = false
    /**
     * Stops a second retry coroutine from starting. It is set before launch and cleared only after
     * the loop exits.
     */
    private var isConnecting: Boolean = false

    private val dispatchers: CsgDispatchers by inject()

    /**
     * The retry loop launched below runs on the main dispatcher under this controller's own Job.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main + Job()

    private val connectionStateDispatcher = CsgSimpleEventDispatcher<CsgConnectionState>()

    private val connectionListener = this::onConnectionStatusChange

    private val lifeCycleListener = this::onLifeCycleEvent

    /**
     * Ignores the new value and reruns the full check, which reads isOnline itself.
     */
    private val settingsListener: (Boolean) -> Unit = { connectIfNeeded() }

    fun connect() {
        if (isConnected()) {
            return
        }

        // Clearing the flag lets both connectIfNeeded and the retry loop condition allow a
        // connection again.
        disconnectedByUser = false
        connectIfNeeded()
    }

    fun disconnect() {
        // The flag is set before disconnecting so that the state callback that follows, which
        // calls connectIfNeeded, does not reconnect.
        disconnectedByUser = true

        (CsgProvider.instance.signallingStack() as SignallingImpl).disconnect()
    }

    fun getConnectionState(): CsgConnectionState {
        val csg = CsgProvider.instance
        // The first failing check wins. For example, a user who is offline and has no Internet
        // gets OFFLINE_BY_USER, not NO_INTERNET.
        return when {
            !csg.initialized -> CsgConnectionState.DISCONNECTED
            !(csg.userDetails() as UserDetailsImpl).isOnline() -> CsgConnectionState.OFFLINE_BY_USER
            !CsgSystemUtils.hasInternetConnection() -> CsgConnectionState.NO_INTERNET
            (csg.signallingStack() as SignallingImpl).isConnected() -> CsgConnectionState.CONNECTED
            else -> CsgConnectionState.DISCONNECTED
        }
    }

    /**
     * Registers listeners on objects this class depends on.
     */
    fun registerListeners() {
        // Connects when user attempts to turn online
        (CsgProvider.instance.userDetails() as UserDetailsImpl).apply {
            settingEvents.addListener(
                CsgUserDetailsKey.OFFLINE_BY_USER,
                settingsListener
            )
        }

        // Connects when signalling stack is clearly not connected
        (CsgProvider.instance.signallingStack() as SignallingImpl)
            .onConnectionState = connectionListener

        // Connects when the app is brought back to the foreground
        CsgApplicationLifecycle.addLifeCycleListener(lifeCycleListener)

        // Connects as soon as possible
        connect()
    }

    /**
     * True when signalling stack is connected, false otherwise.
     */
    override fun isConnected(): Boolean = getConnectionState() == CsgConnectionState.CONNECTED

    /**
     * True when the user is online, has not disconnected and the signalling stack is not connected.
     */
    private val shouldConnect: Boolean
        get() {
            // Unlike the local check in connectIfNeeded, this ignores Internet availability. A
            // running retry loop keeps going while it holds.
            val online = (CsgProvider.instance.userDetails() as UserDetailsImpl).isOnline()
            // isConnected goes through getConnectionState, so it is false whenever there is no
            // Internet. The loop therefore keeps running through an outage.
            return online && !disconnectedByUser && !isConnected()
        }

    fun connectIfNeeded() {
        val csg = CsgProvider.instance
        // Does nothing until the provider is initialized, so early triggers are dropped.
        if (!csg.initialized) {
            return
        }
        val shouldConnect = (csg.userDetails() as UserDetailsImpl).isOnline()
                && CsgSystemUtils.hasInternetConnection()
                && !disconnectedByUser
        // This reads the stack directly, without the Internet check that isConnected applies.
        val isConnected = (csg.signallingStack() as SignallingImpl).isConnected()
        when {
            shouldConnect && !isConnected -> {
                if (!isConnecting) {
                    isConnecting = true
                    launch {
                        // Retries every 5 seconds while a connection is still wanted
                        while (this@ConnectionControllerImpl.shouldConnect) {
                            Logger.log(javaClass.simpleName, "Connecting")
                            val signalling = CsgProvider.instance.signallingStack() as SignallingImpl
                            // The connection is replaced only when no attempt is in progress and
                            // either none exists or the native stack reports it disconnected.
                            // Otherwise this pass only waits.
                            if (signalling.connectionState != Connection.ConnectionState.CONNECTING
                                && (!signalling.hasConnection()
                                        || SStack.getConnectionState(signalling.handle) == SStack.ConnectionState.DISCONNECTED)
                            ) {
                                Logger.log(signalling.javaClass.simpleName, "Connecting signalling")
                                signalling.connection = Connection(
                                    signalling,
                                    MainApplication.getContext(),
                                    CsgProvider.instance.urlProvider.switchUrl,
                                    signalling.switchPinnedKey!!
                                )
                                signalling.connection.connect()
                                signalling.connection.setListener(signalling)
                            }
                            // For example, if the user stays online and unconnected, passes run at
                            // 0, 5, 10 s and so on until shouldConnect turns false.
                            delay(5_000)
                        }
                        // Clearing the flag lets a later connectIfNeeded start a new loop.
                        isConnecting = false
                    }
                }
            }
            // Because the local shouldConnect includes Internet availability, losing the Internet
            // also takes this branch and drops a live connection.
            !shouldConnect && isConnected -> {
                Logger.log(javaClass.simpleName, "Disconnecting")
                (CsgProvider.instance.signallingStack() as SignallingImpl).disconnect()
            }
        }
    }

    private fun onLifeCycleEvent(lifeCycleEvent: CsgLifeCycleEvent) {
        if (lifeCycleEvent == CsgLifeCycleEvent.APP_FOREGROUNDED) {
            connectIfNeeded()
        }
    }

    private fun onConnectionStatusChange(newState: SStack.ConnectionState) {
        Logger.log(javaClass.simpleName, "New connection state: $newState")
        // Listeners get the state as it stands after the change, before connectIfNeeded may start
        // a reconnect.
        connectionStateDispatcher.dispatch(getConnectionState())
        connectIfNeeded()
    }

    override fun addConnectionListener(listener: (CsgConnectionState) -> Unit) {
        connectionStateDispatcher.addListener(listener)
    }

    fun removeConnectionListener(listener: (CsgConnectionState) -> Unit) {
        connectionStateDispatcher.removeListener(listener)
    }
}
