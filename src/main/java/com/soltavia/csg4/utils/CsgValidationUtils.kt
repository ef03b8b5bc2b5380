package com.soltavia.csg4.utils

object CsgValidationUtils {
    /** A server address in one form: https:// when it names no scheme, no surrounding blanks, no trailing slash. */
    @JvmStatic
    fun normalizeUrl(url: String?): String? =
        url?.trim()?.trimEnd('/')?.let { if (it.contains("://")) it else "https://$it" }
}
