package com.soltavia.csg4.services.call.metrics

import com.soltavia.csg4.services.call.CsgCall

/**
 * Builds the metrics report of an ended call.
 */
interface CsgCallMetricReportFactory {
    suspend fun create(call: CsgCall): CsgCallMetricReport
}
