package com.prireto.sc3.sstack.connection

import android.content.Context
import android.net.SSLSessionCache
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.network.CsgTrustManager
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.utils.ReaderWakelockHandler
import com.prireto.sc3.webservices.networking.SniSocketFactory
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket

/**
 * SSTACK connection handling class.
 */



class Connection(listener: ConnectionListener, context: Context, host: String, pinnedKey: String)
{
    val context: Context
    val host: String
    val trustManager: CsgTrustManager
    val notifyHandler: Handler
    val socketHandler: Handler
    val sessionCache: SSLSessionCache
    @JvmField
    var listener: ConnectionListener? = null
    var socket: SSLSocket?
    var readerThread: Thread? = null
    var writerThread: Thread? = null
    var reader: Reader? = null
    var writer: Writer? = null
    val lock = Any()

    // Current connection state; changes are posted to the notifier.
    @Volatile
    @JvmField
    var state: ConnectionState = ConnectionState.DISCONNECTED
    var running = false

    fun setListener(listener: ConnectionListener)
    {
        this.listener = listener
    }

    enum class ConnectionState
    {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    /**
     * Interface for notifying the listener of the connection state.
     */
    interface ConnectionListener

    // Common / Utilities variables.
    companion object
    {
        // 20 seconds, i.e. 20000 ms.
        val connectTimeoutMillis = TimeUnit.SECONDS.toMillis(20).toInt()
    }

    init
    {
        val trustManager = CsgTrustManager(pinnedKey)
        val notifyThread = HandlerThread("SStackConnection_NotifyThread")
        notifyThread.start()
        notifyHandler = Handler(notifyThread.looper)
        val socketThread = HandlerThread("SStackConnection_SocketThread")
        socketThread.start()
        socketHandler = Handler(socketThread.looper)
        socket = null
        this.context = context
        this.host = host
        this.trustManager = trustManager
        sessionCache = SSLSessionCache(context)
        setListener(listener)
    }

    /**
     * Runnable for notifying the listener on the state change.
     */
    val notifyListenerTask = Runnable {
        listener?.let {
            // Read the volatile state once so both checks below act on the same value even if
            // setState runs meanwhile.
            val currentState = state
            (it as SignallingImpl).connectionState = currentState

           // Create SStack instance and setup
           if (! it.hasHandle() && currentState == ConnectionState.CONNECTED) {

              val userId = (CsgProvider.instance.userDetails() as UserDetailsImpl).getUserUid()
              val did = (CsgProvider.instance.userDetails() as UserDetailsImpl).getUserDid()
              val os = Build.VERSION.RELEASE
              val appVer = CsgSystemUtils.appVersion
              val language = Locale.getDefault().language
              val fingerprint = (CsgProvider.instance.cryptoService() as CryptoServiceImpl).getFingerprint(CsgProvider.instance.userCryptoDetails().privateKey)

              // Runs only on the first CONNECTED seen while the listener has no handle, so later
              // reconnects reuse the existing SStack handle.
              val handle = SStack.initialize(userId, did, os, appVer, language, fingerprint, 1.toByte(), 0L)
              it.handle = handle
              SStack.registerListener(handle, it)

              SStack.doSetPingMode(it.handle, SStack.currentTimeSeconds(), SStack.PingMode.FAST.value)
              val token: String = PrivateStorage.getString(PrivateKey.USER_SIGNALLING_TOKEN) ?: ""

              SStack.SSResult.fromValue(SStack.doConnect(it.handle, token, token.length))

              it.startTick()
              it.checkQueue()
           }

            if (it.hasHandle() && currentState == ConnectionState.DISCONNECTED) {
               // Signalling is disconnecting, trigger its disconnect.
               it.disconnect()
            }
        }
    }

    /**
     * Runnable for closing the socket and marking the connection disconnected.
     */
    val disconnectTask = Runnable {
        try {
            // With no socket, nothing is closed and the state is left to the caller.
            socket?.let {
                // Closes the socket and updates the state to disconnected.
                it.close()
                setState(ConnectionState.DISCONNECTED)
            }
        } catch (e: IOException) {
        }
    }

    /**
     * Runnable for creating a connection.
     * This is executed on a dedicated SStack socket thread.
     */
    val connectTask = Runnable {
        doConnect()
    }

    /**
     * Initiates a SStack socket connection when the state is DISCONNECTED, otherwise the call is ignored.
     */
    fun connect()
    {
        // Same monitor as the synchronized setState, so the DISCONNECTED check and the move to
        // CONNECTING happen as one step; a call while CONNECTING or CONNECTED returns here.
        synchronized(this) {
            when {
                state == ConnectionState.DISCONNECTED -> {
                    setState(ConnectionState.CONNECTING)
                }
                else -> return
            }
        }
        // Tasks are scheduled for execution on the socket thread, after a pending disconnectTask
        // that closes the previous socket.
        socketHandler.removeCallbacks(connectTask)
        socketHandler.post(connectTask)
    }

    /**
     * Creates a SStack socket connection, moving the state to CONNECTING first.
     * If the connection fails the state is set to DISCONNECTED.
     */
    fun doConnect()
    {
        // Same lock the Reader and Writer use to check the socket, so they never see it half set
        // up.
        synchronized(lock) {
            if (state != ConnectionState.CONNECTING) {
                setState(ConnectionState.CONNECTING)
            }
            try {
                startConnection()
            } catch (e: IOException) {
                // Only IOException resets the state; any other exception reaches the socket thread
                // with the state left at CONNECTING.
                setState(ConnectionState.DISCONNECTED)
            }
        }
    }

    val isConnected: Boolean
        get() = state == ConnectionState.CONNECTED

    /**
     * Creates and starts reader/writer threads to handle the socket connection I/O.
     *
     * @throws IOException if the socket cannot be created or its streams opened.
     */

    @Throws(IOException::class)
    fun startConnection()
    {
        // Must be true before the threads start, or their loops would exit at once.
        running = true
        // Called under the lock from the socket thread.
        // Connects and then creates the reader/writer resources.

        val factory = SniSocketFactory(connectTimeoutMillis, sessionCache, trustManager)
        val socket = factory.createSocket(host, 443) as SSLSocket
        this.socket = socket

        reader = Reader(socket.inputStream)
        readerThread = Thread(reader, "SStackReader")
        readerThread!!.start()

        writer = Writer(socket.outputStream)
        writerThread = Thread(writer, "SStackWriter")
        writerThread!!.start()

        // A disconnect() from another thread during socket creation leaves DISCONNECTED here;
        // disconnect again so the threads just started are stopped.
        when {
            state == ConnectionState.DISCONNECTED -> disconnect()
            else -> setState(ConnectionState.CONNECTED)
        }
    }

    /**
     * Updates the internal SStack connection state.
     * When the state value changes then the local listener task is scheduled for execution.
     *
     */
    @Synchronized
    fun setState(newState: ConnectionState)
    {
        if (newState != state) {
            state = newState
            // The same task instance is posted on every change and reads state when it runs, so a
            // quick CONNECTING then CONNECTED may be seen as CONNECTED twice; the hasHandle check
            // keeps setup from repeating.
            notifyHandler.post(notifyListenerTask)
        }
    }

    /**
     * Initiates a SStack disconnection.
     * This method stops the reader and writer threads and posts the disconnect task.
     */
    fun disconnect()
    {
        // Cleared first so the Reader and Writer loops stop and their cleanup does not call
        // disconnect() again.
        running = false
        readerThread?.let {
            // Interrupting wakes the Writer blocked in take(); a blocking socket read is not
            // interrupted and only ends when disconnectTask closes the socket.
            it.interrupt()
            readerThread = null
        }
        writerThread?.let {
            it.interrupt()
            writerThread = null
        }
        socketHandler.removeCallbacksAndMessages(null)
        socketHandler.post(disconnectTask)
        // The state becomes DISCONNECTED now, before the socket thread has closed the socket.
        setState(ConnectionState.DISCONNECTED)
    }

    /**
     * Thread that processes queued data and sends it to the SStack socket.
     */
    inner class Writer(var outputStream: OutputStream?) :
        Runnable
    {
        val outgoingQueue: BlockingQueue<ByteArray>

        override fun run()
        {
            try {
                while (running) {
                    val socketClosed = synchronized(lock) {
                        val sock = socket
                        (sock == null
                            || !sock.isConnected
                            || sock.isClosed)
                    }
                    if (socketClosed) {
                        break
                    }
                    outputStream?.let {
                        // Blocks until a buffer is queued, so the running and socket checks are
                        // only repeated between writes.
                        val bytes = outgoingQueue.take()
                        it.write(bytes)
                        // Flush only once the queue is drained, so a burst of buffers goes out in
                        // one flush.
                        if (outgoingQueue.isEmpty()) {
                            it.flush()
                        }
                    }
                }
            } catch (e: InterruptedException) {
            } catch (e: IOException) {
                Logger.log(Writer::class.java.simpleName, "SStack Socket Write Error")
            }
            try {
                synchronized(lock) {
                    // A writer that a later connection has replaced leaves that one's socket alone.
                    socket?.takeIf { writer === this@Writer }?.let {
                        if (!it.isClosed) {
                            it.close()
                        }
                        // Still running means the loop ended on an error or a closed socket rather
                        // than through disconnect(), so start the teardown from here.
                        if (running) {
                            disconnect()
                        }
                    }
                }
            } catch (e: IOException) {
            }
        }

        init {
            // At most 100 buffers can wait to be sent.
            outgoingQueue = ArrayBlockingQueue(100)
        }
    }

    /**
     * Thread that processes data from the SStack socket.
     */
    inner class Reader(
        var inputStream: InputStream?
    ) :
        Runnable
    {
        var bufferSize = 2048
        override fun run()
        {
            try {
                while (running) {
                    val socketClosed = synchronized(lock) {
                        val sock = socket
                        (sock == null
                            || !sock.isConnected
                            || sock.isClosed)
                    }
                    if (socketClosed) {
                        break
                    }
                    val stream = inputStream
                    if (stream != null) {
                        val rawbuf = ByteArray(bufferSize)
                        // Returns -1 at end of stream, which ends the loop below.
                        val readcnt = stream.read(rawbuf)
                        try {
                            ReaderWakelockHandler.getInstance().acquireWakelock(
                                context,
                                "ReaderWakelock"
                            )
                            // The wakelock is already held here; the finally block releases it on
                            // this exit too.
                            if (readcnt <= 0) break
                            // Copy only the bytes read, e.g. 300 bytes into the 2048-byte buffer
                            // gives a 300-byte array.
                            val truebuf = ByteArray(readcnt)
                            System.arraycopy(rawbuf, 0, truebuf, 0, readcnt)
                            listener?.let {
                               // Data that arrives before the SStack handle exists is dropped.
                               if((it as SignallingImpl).hasHandle())
                                  SStack.SSResult.fromValue(SStack.doPutRxData(it.handle, truebuf, truebuf.size))
                            }


                        } finally {
                            ReaderWakelockHandler.getInstance().releaseWakelock()
                        }
                    }
                }
            } catch (e: IOException) {
                // exit
            }
            synchronized(lock) {
                try {
                    // Same rule as the Writer for a reader a later connection has replaced.
                    socket?.takeIf { reader === this@Reader }?.let {
                        if (!it.isClosed) {
                            it.close()
                        }
                        // Same rule as the Writer: only start a disconnect when the exit was not
                        // caused by disconnect() itself.
                        if (running) {
                            disconnect()
                        }
                    }
                } catch (ee: IOException) {
                }
            }
        }
    }
}
