package com.soltavia.csg4.api.vault

import com.prireto.sc3.conversations.requests.SendRequest
import com.soltavia.csg4.CsgDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * One attempt at sending a request, run on the io dispatcher; start() again reruns it (the send
 * controller counts the retries).
 */
abstract class CsgJob : KoinComponent {
    private val dispatchers: CsgDispatchers by inject()

    var retryCount = 0

    @Volatile
    private var cancelled = false
    private var job: Job? = null

    abstract fun request(): SendRequest

    protected abstract suspend fun run()

    fun isCancelled() = cancelled

    fun start() {
        if (cancelled) return
        job = CoroutineScope(dispatchers.io).launch { run() }
    }

    open fun cancel() {
        cancelled = true
        job?.cancel()
    }
}
