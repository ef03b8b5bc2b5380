/*
 * Writes timestamped, version-tagged lines to logging/activity.log in the app's external files
 * directory through a size-capped CsgLimitedFile. log checks the controller and the
 * ACTIVITY_LOGGING flag before appending, while startLogging and clearLog write to or wipe the
 * file directly. The export command reads the same file through limitedFile.
 */
package com.soltavia.csg4.log

import android.content.Context

import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.CsgApplicationController
import com.soltavia.csg4.utils.CsgSystemUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import org.koin.core.KoinComponent
import org.koin.core.inject

open class CsgFileLogger : KoinComponent {

    private val applicationController: CsgApplicationController by inject()
    private val privateStorage: CsgPrivateStorage by inject()
    private val context: Context by inject()
    private val dateFormat = SimpleDateFormat("MM/dd/yyyy-HH:mm:ss:SSS", Locale.ENGLISH)
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes before CsgLimitedFile halves the file.
     */
    private val maxFileSize = 4 * 1024 * 1024

    val limitedFile: CsgLimitedFile

    init {

        val loggingDirectory = File(context.getExternalFilesDir(null), "logging").apply {
            mkdirs()
        }

        // createNewFile leaves an existing log untouched, so lines survive restarts, and the file
        // exists before CsgLimitedFile is built.
        val file = File(loggingDirectory, "activity.log").apply { createNewFile() }

        limitedFile = CsgLimitedFile(file, maxFileSize)
    }

    fun log(log: String) {
        // Until components are started every line is kept; afterwards lines are dropped unless
        // ACTIVITY_LOGGING is true.
        if (applicationController.componentsStarted && !privateStorage.getBoolean(PrivateKey.ACTIVITY_LOGGING)) {
            return
        }

        val currentDate = dateFormat.format(System.currentTimeMillis())

        val version = CsgSystemUtils.appVersion

        val finalMessage = "$version | $currentDate | $log"

        limitedFile.addLine(finalMessage)
    }

    /** Starts a log session with [header] as its first line, written even before logging is switched on. */
    fun startLogging(header: String) {
        limitedFile.addLine(header)
    }

    /** Logging switched off: nothing collected so far is kept. */
    fun stopLogging() = clearLog()

    fun clearLog() {
        limitedFile.clearFile()
    }
}
