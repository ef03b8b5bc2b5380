/*
 * Maps a file name to an icon by its extension. fromFileName lowercases the name with Locale.US
 * and returns the first constant, in declaration order, whose list holds a suffix of the name.
 * Otherwise, or for null, it returns DEFAULT. For example, "Report.DOCX" becomes "report.docx",
 * which matches ".docx" and gives DOC, and "a.tar.gz" matches ".gz" and gives ZIP.
 */
package com.soltavia.csg4.services.attachment

import com.cellcrypt.nextgen.R
import com.prireto.sc3.constants.FileConstant

import java.util.Locale

enum class CsgGenericFileType(val iconResId: Int,
                              extensionList: List<String>) {
    DOC(R.drawable.doc, listOf(".odt", ".ott", ".fodt", ".uot", ".docx", ".doc", ".dot", ".txt", ".rtf")),
    PDF(R.drawable.pdf, listOf(".pdf")),
    PPT(R.drawable.ppt, listOf(".odp", ".otp", ".uop", ".ppt", ".pptx", ".pot", ".potm", ".gslides")),
    XLS(R.drawable.xls, listOf(".ods", ".ots", ".uos", ".xlsx", ".xls", ".xlt", ".csv", ".gsheet")),
    AUDIO(R.drawable.ic_music, FileConstant.getAudioExtensions()),
    ZIP(R.drawable.zip, listOf(".7z", ".xz", ".gz", ".gzip", ".tar", ".zip", ".ar", ".arj", ".cab", ".chm", ".cpio", ".dmg", ".ext", ".fat", ".gpt", ".hfs", ".ihex", ".iso", ".lzh", ".lzma", ".mbr", ".nsis", ".ntfs", ".qcow2", ".rar", ".rpm", ".udf", ".uefi", ".vdi", ".vhd", ".vmdk", ".wim", ".xar", ".z")),
    /**
     * With an empty list, DEFAULT never matches in the search and is reached only through the
     * fallback.
     */
    DEFAULT(R.drawable.file, emptyList());

    val extensions: List<String> = extensionList

    companion object {
        fun fromFileName(fileName: String?)
                = fileName?.let { values().find { type ->
                type.extensions.any { extension ->
                    fileName.toLowerCase(Locale.US).endsWith(extension)
                }
            } ?: DEFAULT } ?: DEFAULT
    }
}
