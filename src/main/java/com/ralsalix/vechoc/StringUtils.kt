/*
 * Converts between Kotlin Strings and native strings as UTF-8 bytes. c_str decodes the native
 * bytes and can free the native string; init encodes with a terminator, and the caller owns the
 * result.
 */
package com.ralsalix.vechoc

class StringUtils {
    companion object {
        @JvmStatic
        fun c_str(addr: _VechocString, destruct: Boolean) : String {
            try {
                // Invalid UTF-8 bytes become replacement characters instead of throwing.
                return String(CSide.vechoc_string_c_str(addr), Charsets.UTF_8)
            }
            finally {
                // Runs in finally, so an owned string is freed even when decoding fails.
                if (destruct) {
                    CSide.vechoc_string_destruct(addr)
                }
            }
        }
        
        
        @JvmStatic
        fun init(utf8: String) : Long {
            // Native side expects a NUL-terminated buffer
            val _addr = CSide.vechoc_string_init((utf8 + "\u0000").toByteArray(Charsets.UTF_8))
            return _addr
        }
    }
}
