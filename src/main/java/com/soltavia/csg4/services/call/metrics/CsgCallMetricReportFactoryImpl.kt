/*
 * Builds a call's metrics report from its CallImpl session: connect time, duration, a numeric
 * disconnect code and the stats transport's metrics, plus app flavor and version. The remaining
 * fields come from open hooks that return null here, so subclasses supply them by overriding.
 */
package com.soltavia.csg4.services.call.metrics

import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.call.stats.CsgVStatsTransport
import java.util.concurrent.TimeUnit
import org.koin.core.KoinComponent
import org.koin.core.inject

open class CsgCallMetricReportFactoryImpl() : CsgCallMetricReportFactory, KoinComponent {

    private val appDetails by inject<CsgAppDetails>()

    override suspend fun create(call: CsgCall): CsgCallMetricReport {
        val callImpl = call as CallImpl
        val callId = callImpl.callSession.callUuid
        val alias = getAlias()
        val peer = getPeer(call)
        val peerAddress = getAddress(call)
        val flavor = appDetails.getFlavor()?.code
        val version = appDetails.getVersionName()
        val sessionToken = fetchSessionToken()
        val callDetails = getCallDetails(call)
        // connectTime is divided by 1000 with truncation, so 12500 becomes 12.
        val connectTimeSeconds = callImpl.callSession.connectTime.div(1000)
        // With connectTime of 0 or less the duration is 0; otherwise (endTime minus connectTime)
        // milliseconds are truncated to seconds, so 95800 gives 95.
        val callDurationSeconds = if (callImpl.callSession.connectTime <= 0) {
            0L
        } else {
            TimeUnit.MILLISECONDS.toSeconds(callImpl.callSession.endTime - callImpl.callSession.connectTime)
        }
        // Maps each listed disconnect cause to a fixed code from 0 to 11; any other value becomes
        // -1.
        val callDisconnectCause = when (callImpl.disconnectCause) {
            CsgDisconnectCause.BUSY -> 0
            CsgDisconnectCause.CANCELLED -> 1
            CsgDisconnectCause.REJECTED -> 2
            CsgDisconnectCause.UNSUPPORTED_CRYPTO -> 3
            CsgDisconnectCause.UNSUPPORTED_CODECS -> 4
            CsgDisconnectCause.ERROR -> 5
            CsgDisconnectCause.ANSWERED_ELSEWHERE -> 6
            CsgDisconnectCause.SUCCESS -> 7
            CsgDisconnectCause.CALLEE_OFFLINE -> 8
            CsgDisconnectCause.LOST_CONNECTION -> 9
            CsgDisconnectCause.CALL_DISCONNECT_TIMEOUT -> 10
            CsgDisconnectCause.CALL_DISCONNECT_NO_ANSWER -> 11
            else -> -1
        }
        // The cast requires the session's stats transport to be a CsgVStatsTransport; its metrics
        // become the report's data list.
        val statList: List<CsgCallMetricData> = (callImpl.callSession.getStatsTransport() as CsgVStatsTransport).metrics

        // The seventh report parameter keeps its default value
        return CsgCallMetricReport(
            callId,
            alias,
            peer,
            flavor,
            version,
            peerAddress,
            address = sessionToken,
            mediaRelay = callDetails,
            timestamp = connectTimeSeconds,
            duration = callDurationSeconds.toInt(),
            status = callDisconnectCause,
            data = statList
        )
    }

    /**
     * Suspending, so an override can do suspending work before the report is built.
     */
    open suspend fun fetchSessionToken(): String? {
        return null
    }

    open fun getPeer(csgCall: CsgCall): String? {
        return null
    }

    open fun getCallDetails(csgCall: CsgCall): String? {
        return null
    }

    open fun getAddress(csgCall: CsgCall): String? {
        return null
    }

    open fun getAlias(): String? {
        return null
    }
}
