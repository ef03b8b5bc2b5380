/*
 * Builds a CsgCallMetricReport from a finished CsgCall. It copies the call's server call id,
 * duration, metrics and disconnect cause, and takes the app flavor code and version from the
 * injected ApplicationDetails. The alias, peer, callId and address fields come from four open
 * hooks, which all return null here, so those fields stay empty unless a subclass overrides the
 * hooks.
 */
package com.soltavia.csg4.services.call.metrics

import com.soltavia.csg4.services.app_details.ApplicationDetails
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.CsgDisconnectCause
import org.koin.core.KoinComponent
import org.koin.core.inject

internal open class CallMetricReportWithoutSensitiveDataFactory : CallMetricReportFactory, KoinComponent {
    val applicationDetails by inject<ApplicationDetails>()

    override suspend fun create(call: CsgCall): CsgCallMetricReport =
            with(call) {
                // connectedAt is divided by 1000 with integer division, so 90_999 becomes 90 and
                // the remainder is dropped. The address field is filled from getLogSessionId() and
                // callId from getAddress().
                CsgCallMetricReport(
                        logSessionId = serverCallId,
                        alias = getAlias(),
                        peer = getPeer(this),
                        callId = getAddress(this),
                        type = applicationDetails.flavor.code,
                        version = applicationDetails.version,
                        address = getLogSessionId(),
                        timestamp = connectedAt / MILLIS_TO_SECONDS,
                        duration = totalTimeSeconds,
                        status = when (disconnectCause) {
                            // Each listed disconnect cause maps to a fixed status code from 0 to
                            // 11. Any other cause falls to the else branch and reports -1.
                            CsgDisconnectCause.BUSY -> 0
                            CsgDisconnectCause.CANCELLED -> 1
                            CsgDisconnectCause.REJECTED -> 2
                            CsgDisconnectCause.UNSUPPORTED_CRYPTO -> 3
                            CsgDisconnectCause.UNSUPPORTED_CODECS -> 4
                            CsgDisconnectCause.FAILED_CALL -> 5
                            CsgDisconnectCause.ANSWERED_ELSEWHERE -> 6
                            CsgDisconnectCause.SUCCESS -> 7
                            CsgDisconnectCause.CALLEE_OFFLINE -> 8
                            CsgDisconnectCause.LOST_CONNECTION -> 9
                            CsgDisconnectCause.CALL_DISCONNECT_TIMEOUT -> 10
                            CsgDisconnectCause.CALL_DISCONNECT_NO_ANSWER -> 11
                            else -> -1
                        },
                        data = callMetrics
                )
            }

    /**
     * It suspends, so an override can call other suspending code. Here, like the three hooks
     * below, it yields null.
     */
    open suspend fun getLogSessionId(): String? =
            null

    open fun getAddress(callSession: CsgCall): String? =
            null

    open fun getAlias(): String? =
            null

    open fun getPeer(callSession: CsgCall): String? =
            null

    companion object {
        private const val MILLIS_TO_SECONDS = 1_000
    }
}
