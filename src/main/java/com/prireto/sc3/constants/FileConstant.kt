package com.prireto.sc3.constants

import java.util.regex.Pattern

object FileConstant {
    /**
     * A copy's name: "report(2)" gives group 1 "report" and group 2 "2".
     */
    @JvmField
    val COPY_NUMBER_PATTERN: Pattern = Pattern.compile("^(.*)\\((\\d+)\\)$")

    private val AUDIO_EXTENSIONS = listOf(".mp3", ".m4a", ".aac", ".wav", ".ogg", ".oga", ".opus", ".flac", ".amr", ".wma", ".mid", ".midi")

    @JvmStatic
    fun getAudioExtensions(): List<String> = AUDIO_EXTENSIONS
}
