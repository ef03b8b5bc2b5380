package com.soltavia.csg4.services.call.stats

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.call.metrics.CsgCallMetricDataCollector
import com.ralsalix.vstats.CallSession
import com.ralsalix.vstats.InputEntry
import com.prireto.sc3.rtstack.BaseRTSessionController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

import kotlin.coroutines.CoroutineContext

/**
 * VStats session. Adds [InputEntry] values to a [CallSession].
 */
class FedVStatsSession internal constructor(
    private val vStatsCallSession: CallSession,
    val metricDataCollector: CsgCallMetricDataCollector
) : CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()

    /**
     * Entries are added on the io dispatcher under this session's own Job.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + Job()

    /**
     * Must be set before [addEntry] is called, otherwise it fails.
     */
    var rtSessionController: BaseRTSessionController? = null

    /**
     * Adds an entry with the current average jitter and the given packet loss.
     */
    fun addEntry(
        packetLoss: Int
    ): Job = launch {
        val created = InputEntry
            .create()
        // The controller is read when the coroutine runs, not when addEntry is called. A missing
        // controller throws inside the coroutine, not to the caller.
        val controller = rtSessionController
            ?: throw IllegalStateException("Cannot add entry without setting RTSessionController")
        // A null bridge records a jitter of 0.
        val entry = created
            .setJitter(
                controller.bridge?.getAverageJitterInMs()?.toLong() ?: 0
            )
            .setPacketLoss(packetLoss)

        // A false result from the call session fails the returned Job with
        // FedVStatsFailedEntryException.
        if (!vStatsCallSession.addEntry(entry)) {
            throw FedVStatsFailedEntryException()
        }
    }
}
