package com.soltavia.csg4.services.call.metrics

import com.google.gson.annotations.SerializedName

/**
 * One stats report of a call, as VStats writes it to the call's transport.
 */
data class CsgCallMetricData(
        @SerializedName("index") val index: Int,
        @SerializedName("packet_loss") val packetLoss: Int,
        @SerializedName("latency") val latency: Long,
        @SerializedName("jitter") val jitter: Long,
        @SerializedName("quality") val quality: Int,
        @SerializedName("timestamp") val timestamp: Long
)
