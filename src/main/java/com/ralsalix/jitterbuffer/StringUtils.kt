/*
 * Converts between native string handles and Kotlin Strings as UTF-8. c_str frees the handle, when
 * asked, even if reading throws, and init appends a NUL terminator.
 */
package com.ralsalix.jitterbuffer

class StringUtils private constructor() {
    companion object {
        @JvmStatic
        fun c_str(pointer: Long, destruct: Boolean): String {
            try {
                val data: ByteArray = CSide.jitterbuffer_string_c_str(pointer)
                return String(data)
            } finally {
                if (destruct) {
                    CSide.jitterbuffer_string_destruct(pointer)
                }
            }
        }

        @JvmStatic
        fun init(utf8: String): Long {
            return CSide.jitterbuffer_string_init("$utf8\u0000".toByteArray())
        }
    }
}
