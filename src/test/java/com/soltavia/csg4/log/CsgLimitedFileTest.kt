package com.soltavia.csg4.log

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class CsgLimitedFileTest {

    @Test
    fun keepsTheNewerHalfOnceTheCapIsPassed() {
        val file = File.createTempFile("activity", ".log").apply { deleteOnExit() }
        val limitedFile = CsgLimitedFile(file, 100)
        val lines = (1..4).map { "line $it".padEnd(29, '.') }

        lines.forEach { limitedFile.addLine(it) }

        // 4 lines of 30 bytes pass the 100-byte cap: the last 60 bytes, the two newest lines, stay.
        assertEquals("\n${lines[2]}\n${lines[3]}", file.readText())
    }
}
