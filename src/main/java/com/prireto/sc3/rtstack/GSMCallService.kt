package com.prireto.sc3.rtstack

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.prireto.sc3.commons.Consumer
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Follows the phone's own calls, so that app calls can give way to them.
 */
class GSMCallService : KoinComponent {
    class StateNotifier {
        val listeners: MutableSet<Consumer<GSMCallState>> = CopyOnWriteArraySet()
    }

    private val context: Context by inject()
    val stateNotifier = StateNotifier()
    var callState = GSMCallState.RELEASED
        private set

    // A PhoneStateListener takes the Looper of the thread that creates it: made on the main one.
    private val phoneStateListener by lazy {
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                callState = when (state) {
                    TelephonyManager.CALL_STATE_RINGING -> GSMCallState.RINGING
                    TelephonyManager.CALL_STATE_OFFHOOK -> GSMCallState.IN_CALL
                    else -> GSMCallState.RELEASED
                }
                stateNotifier.listeners.forEach { it.accept(callState) }
            }
        }
    }

    init {
        Handler(Looper.getMainLooper()).post {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }
}
