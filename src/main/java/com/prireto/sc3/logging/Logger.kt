package com.prireto.sc3.logging

import android.util.Log
import com.prireto.sc3.logging.records.Recordable
import com.soltavia.csg4.log.CsgFileLogger
import org.koin.core.context.KoinContextHandler

/**
 * The app's log: each line goes to the Android log and, once Koin has started, to the activity
 * log file ([CsgFileLogger]).
 */
object Logger {

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.i(tag, message)
        write("$tag: $message")
    }

    /** A record logs its content (its toString) under its class name. */
    @JvmStatic
    fun log(record: Recordable) = log(record.javaClass.simpleName, record.toString())

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String?, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        write("$tag: ERROR $message" + (throwable?.let { " ${Log.getStackTraceString(it)}" } ?: ""))
    }

    // Like Log, a line that can't be written (the account's storage closed or wiped) is dropped
    // rather than thrown at the caller: clearDataAndRestart logs its failures on the way to the restart.
    private fun write(line: String) {
        runCatching { KoinContextHandler.getOrNull()?.getOrNull<CsgFileLogger>()?.log(line) }
    }
}
