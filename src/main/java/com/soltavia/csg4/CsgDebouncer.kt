package com.soltavia.csg4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [action] once calls to [invoke] have paused for [delayMillis]: a burst of calls runs it
 * once, after the last.
 */
class CsgDebouncer(
    private val coroutineScope: CoroutineScope,
    private val delayMillis: Long = 500,
    private val action: suspend () -> Unit
) {
    private var job: Job? = null

    @Synchronized
    operator fun invoke() {
        job?.cancel()
        job = coroutineScope.launch {
            delay(delayMillis)
            action()
        }
    }
}
