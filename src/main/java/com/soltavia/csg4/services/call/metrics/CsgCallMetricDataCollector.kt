/*
 * Declares a marker interface with no members.
 */
package com.soltavia.csg4.services.call.metrics

interface CsgCallMetricDataCollector
