package com.soltavia.csg4.services.call.metrics

import com.google.gson.annotations.SerializedName

/**
 * Represents a call report.
 */
data class CsgCallMetricReport(
        @SerializedName("log_session_id")
        private val logSessionId: String,
        @SerializedName("alias")
        private val alias: String?,
        @SerializedName("peer")
        private val peer: String?,
        @SerializedName("type")
        private val type: String?,
        @SerializedName("version")
        private val version: String,
        @SerializedName("call_id")
        private val callId: String?,
        @SerializedName("client")
        private val client: Int = 0,
        @SerializedName("address")
        private val address: String?,
        @SerializedName("media_relay")
        private val mediaRelay: String? = null,
        @SerializedName("timestamp")
        private val timestamp: Long,
        @SerializedName("duration")
        private val duration: Int,
        @SerializedName("status")
        private val status: Int,
        @SerializedName("data")
        private val data: List<CsgCallMetricData>
)
