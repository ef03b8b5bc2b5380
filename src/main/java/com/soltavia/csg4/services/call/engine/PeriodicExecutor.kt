/*
 * Feeds speaker (playback) and microphone (recorded) frames through a VEchoC acoustic echo
 * canceller. Each call blocks its caller while the work runs on one single-thread dispatcher
 * shared by every instance, so calls never overlap. Call init before any frames; after destroy,
 * frame calls throw.
 */
package com.soltavia.csg4.services.call.engine

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

/**
 * Executor that periodically runs a task.
 */
class PeriodicExecutor(private val intervalMs: Int, private val task: () -> Unit) {
    private val handler: Handler
    private var count: Int = 0
    private var startTime = 0L
    private var cancelled:Boolean = false
    init {
        val handlerThread = HandlerThread(PeriodicExecutor::class.java.simpleName)
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }
    private fun internalExecute() {
        if (!cancelled) {
            task()
            ++count
            // Example: with intervalMs 20 and startTime 1000, the third run schedules the next at
            // 1060, even if it ran late.
            val due = startTime + intervalMs.toLong() * count
            handler.postAtTime(Runnable { internalExecute() }, due)
        }
    }
    fun stop() {
        cancelled = true
        handler.removeCallbacksAndMessages(null)
    }
    fun start() {
        handler.post(Runnable {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            startTime = SystemClock.uptimeMillis()
            internalExecute()
        })
    }
}
