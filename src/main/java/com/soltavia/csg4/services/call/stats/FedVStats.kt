/*
 * Sets up one shared VStats engine lazily, on the first session, and opens a call session on it
 * for each call. Tasks VStats posts run in order on one executor thread, and threads it asks for
 * are started directly and reported as created. Each session gets its own CsgVStatsTransport on
 * the shared queue, so each call's reports collect apart.
 */
package com.soltavia.csg4.services.call.stats

import com.ralsalix.vstats.AsyncDispatcher
import com.ralsalix.vstats.AsyncQueue
import com.ralsalix.vstats.AsyncTask
import com.ralsalix.vstats.CallSessionConfiguration
import com.ralsalix.vstats.ThreadRunner
import com.ralsalix.vstats.VStats
import com.ralsalix.vstats.VStatsConfiguration
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Sets VStats up once and opens a stats session for each call, reporting to its own transport.
 */
class FedVStats {
    suspend fun createSession(): FedVStatsSession {
        val transport = CsgVStatsTransport(queue)
        return FedVStatsSession(instance.createCallSession(CallSessionConfiguration.create().setTransport(transport)), transport)
    }

    companion object {
        /** Runs the tasks VStats posts, one at a time. */
        private val dispatcher = object : AsyncDispatcher() {
            private val executor = Executors.newSingleThreadExecutor()
            override fun run(task: AsyncTask) = executor.execute { task.run() }
        }
        private val threadRunner = object : ThreadRunner() {
            override fun createThread(name: String, task: AsyncTask): Boolean = thread(name = name) { task.run() }.let { true }
        }
        private val queue: AsyncQueue = AsyncDispatcher.queue(dispatcher)
        private val instance: VStats by lazy {
            val error = VStats.setup(VStatsConfiguration.create().setUiQueue(queue).setThreadRunner(threadRunner))
            // A null or empty error means success; a failure throws here, and the next access
            // retries the setup.
            if (!error.isNullOrEmpty()) throw IllegalStateException("VStats setup failed: $error")
            VStats.getInstance()
        }
    }
}
