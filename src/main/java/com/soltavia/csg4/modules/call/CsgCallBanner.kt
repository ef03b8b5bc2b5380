package com.soltavia.csg4.modules.call

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.utils.CsgStringProvider
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.MainApplication
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCallBanner : CoroutineScope, KoinComponent {
    private val dispatchers : CsgDispatchers by inject()
    /**
     * The own Job() parents every launch below, so all banner updates and the refresh loop belong
     * to this one scope. They touch views, so they run on the main thread.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main + Job()

    private val callService : CsgCallService by inject()
    private val stringProvider : CsgStringProvider by inject()
    private var bannerEnabled = false

    fun refreshCurrentActivity() {
        MainApplication.currentActivity?.let {
            updateBanner(it)
        }
    }

    fun updateBanner(activity: Activity) {
        // The banner is always hidden on CsgCallActivity, even while enabled.
        if (bannerEnabled && activity !is CsgCallActivity) {
            launch {
                try {
                    // With no current call, callStatusTextOf throws after the banner is made
                    // visible; the catch swallows it, so the banner stays shown with its old text.
                    findBannerView(activity)?.let { view ->
                        view.visibility = View.VISIBLE
                        view.setOnClickListener {
                            // The call is looked up at click time, so a tap after the call has
                            // ended does nothing.
                            callService.currentCall?.let {
                                callService.callActivityStarter.startCallActivity(it)
                            }
                        }
                    }
                    findDurationView(activity)?.let { view ->
                        view.text = callStatusTextOf()
                    }
                } catch (exc: Exception) {
                }
            }
        } else {
            launch {
                try {
                    findBannerView(activity)?.let { view ->
                        view.visibility = View.GONE
                    }
                } catch (exc: Exception) {
                }
            }
        }
    }

    private fun callStatusTextOf(): String {
        val call = callService.currentCall ?: throw IllegalStateException("No active call")
        return if (call.state == CsgCallState.IN_CALL) {
            CsgUtils.formatDuration(call.duration)
        } else {
            val stringId = CsgUtils.stringIdForState(call.state)
            stringProvider.getString(stringId)
        }
    }

    private fun findBannerView(activity: Activity) : View? {
        return activity.findViewById(R.id.action_bar_toolbar_call)
    }

    private fun findDurationView(activity: Activity) : TextView? {
        return activity.findViewById(R.id.action_bar_toolbar_call_duration)
    }

    /** Shows the banner on every screen but the call screen until [call] ends. */
    fun show(call: CsgCall) {
        bannerEnabled = true
        startVisibilityUpdateLoop(call)
    }

    // Refreshes the banner of the current activity once per second until the call has ended (it
    // shows the banner before it is the current call).
    private fun startVisibilityUpdateLoop(call: CsgCall) {
        launch {
            while (call.state != CsgCallState.DISCONNECTED) {
                refreshCurrentActivity()
                delay(1000L)
            }
            bannerEnabled = false
            refreshCurrentActivity()
        }
    }


}
