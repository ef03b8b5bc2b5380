package com.soltavia.csg4.services.call.metrics

/**
 * Empty type; the exporter casts it to CsgCallMetricReportFactoryImpl to create reports.
 */
interface CsgCallMetricReportFactory {
}
