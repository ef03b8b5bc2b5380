/*
 * Appends lines to one file under a lock and, once the file grows past maxSize bytes, keeps only
 * its second half. clearFile and addLine share the lock, so through this object a truncation never
 * interleaves with another write.
 */
package com.soltavia.csg4.log

import java.io.File
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

class CsgLimitedFile(val realFile: File, val maxSize: Int) {
    private val lock = ReentrantLock()

    init {
        assert(realFile.exists())
    }

    fun clearFile() {
        lock.withLock {
            realFile.writeText("")
        }
    }

    fun addLine(line: String) {
        with(realFile) {
            lock.withLock {
                appendText("\n$line")
                if (realFile.length() > maxSize) {
                    truncateFile()
                }
            }
        }
    }

    private fun truncateFile(file: File = this.realFile) {
        val temporary = File.createTempFile("templog", "log", realFile.parentFile)
        file.inputStream().channel.use { input ->
            temporary.outputStream().channel.use { output ->
                input.transferTo(input.size() / 2, input.size(), output)
            }
        }
        temporary.copyTo(file, true)
        temporary.delete()
    }
}
