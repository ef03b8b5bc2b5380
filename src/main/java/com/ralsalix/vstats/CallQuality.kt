package com.ralsalix.vstats

/**
 * Call quality buckets of the mean opinion score, worst first. Crosses to native by ordinal.
 */
enum class CallQuality {
    BAD,
    POOR,
    FAIR,
    GOOD,
    EXCELLENT
}
