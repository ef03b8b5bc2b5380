/*
 * Converts between Kotlin strings and native string handles using UTF-8.
 */
package com.ralsalix.rtstack

class StringUtils {
	companion object {
		@JvmStatic
		fun c_str(ptr: Long, destroy: Boolean): String {
			try {
				val _data: ByteArray = CSide.rtstack_string_c_str(ptr);
				return String(_data, Charsets.UTF_8);
			} finally {
				// Kept in finally so the handle is destroyed even when reading or decoding throws.
				if (destroy) CSide.rtstack_string_destruct(ptr);
			}
		}
		
		// Native side expects a NUL-terminated UTF-8 buffer.
		@JvmStatic
		fun init(utf8: String): Long {
			// For "ab" the buffer becomes the three bytes 0x61 0x62 0x00.
			val s0 = (utf8 + "\u0000");
			val b = s0.toByteArray(Charsets.UTF_8);
			return CSide.rtstack_string_init(b);
		}
	}
}
