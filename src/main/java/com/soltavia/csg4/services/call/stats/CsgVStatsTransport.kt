package com.soltavia.csg4.services.call.stats

import com.google.gson.Gson
import com.ralsalix.vstats.AsyncQueue
import com.ralsalix.vstats.Transport
import com.soltavia.csg4.services.call.metrics.CsgCallMetricData
import com.soltavia.csg4.services.call.metrics.CsgCallMetricDataCollector
import java.util.Collections

/**
 * The stats transport of one call: keeps each report VStats writes as a metric of the call.
 */
class CsgVStatsTransport(queue: AsyncQueue) : Transport(queue), CsgCallMetricDataCollector {
    val metrics: MutableList<CsgCallMetricData> = Collections.synchronizedList(ArrayList())

    override suspend fun write(message: String) {
        metrics.add(Gson().fromJson(message, CsgCallMetricData::class.java))
    }
}
