/*
 * Exports a call's metrics report on an IO coroutine: the injected factory builds it, it is
 * written as JSON under the logs directory, and the file goes to the support log sender.
 */
package com.soltavia.csg4.services.call.metrics

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.support.CsgSupportLogFileSender
import com.google.gson.Gson
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCallMetricReportExporter : KoinComponent, CoroutineScope {

    /**
     * Resolved during construction, since coroutineContext reads it.
     */
    private val dispatchers by inject<CsgDispatchers>()
    /**
     * Its own Job, on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + Job()

    private val logFileSender = CsgSupportLogFileSender()
    private val callMetricReportFactory by inject<CsgCallMetricReportFactory>()

    fun export(call: CsgCall) {
        launch {
            val report: CsgCallMetricReport = callMetricReportFactory.create(call)

            // Only a CallImpl passes the cast; the file is named by call UUID, so exporting the
            // same call again overwrites it.
            val statsFile = File(CsgPaths.getLogsDir(), "${(call as CallImpl).callSession.callUuid}_stats.json")
            statsFile.writeText(Gson().toJson(report))
            logFileSender.sendLogFile(statsFile)
        }
    }
}
