/*
 * Formats a throwable as a crash log entry: a [CRASH] line followed by its stack trace.
 */
package com.prireto.sc3.logging.records.messaging

import android.util.Log

import com.prireto.sc3.logging.records.Record

class CrashRecord(val throwable: Throwable) : Record() {

    override fun toString(): String {
        return "[CRASH]\n" + Log.getStackTraceString(throwable)
    }
}
