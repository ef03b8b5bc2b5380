/*
 * Lists the background timeouts the PIN lock offers, each with its length in milliseconds and the
 * string resource that names it. fromTime maps a stored millisecond value back to an option.
 */
package com.soltavia.csg4.services.applock

import com.cellcrypt.nextgen.R
import java.util.concurrent.TimeUnit

/**
 * How long the app may stay in the background before the PIN is asked again.
 */
enum class CsgPinLockTimeoutOptions(val time: Long, val desc: Int) {
    IMMEDIATELY(0L, R.string.pin_lock_timeout_immediately),
    THIRTY_SECONDS(TimeUnit.SECONDS.toMillis(30), R.string.pin_lock_timeout_thirty_seconds),
    ONE_MINUTE(TimeUnit.MINUTES.toMillis(1), R.string.pin_lock_timeout_one_minute),
    FIVE_MINUTES(TimeUnit.MINUTES.toMillis(5), R.string.pin_lock_timeout_five_minutes),
    THIRTY_MINUTES(TimeUnit.MINUTES.toMillis(30), R.string.pin_lock_timeout_thirty_minutes);

    companion object {
        /**
         * Exact match only: 60000 gives ONE_MINUTE, while 45000 gives null, and the caller has to
         * fall back, for example to getDefault.
         */
        fun fromTime(time: Long): CsgPinLockTimeoutOptions? = values().firstOrNull { it.time == time }

        fun getDefault() = ONE_MINUTE
    }
}
