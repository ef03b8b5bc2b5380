/*
 * Converts between Kotlin strings and native string handles, using UTF-8 in both directions.
 */
package com.ralsalix.vstats

public class StringUtils {

  public companion object {

    @JvmStatic
    public fun c_str(ptr: Long, destruct: Boolean): String {
      try {
        val p0 = CSide.vstats_string_c_str(ptr)
        val p1 = String(p0, Charsets.UTF_8)
        return p1
      } finally {
        // The finally block frees the native string even when reading or decoding throws, but only
        // when the caller passes destruct=true. Callers that only borrow the string pass false.
        if (destruct)
          CSide.vstats_string_destruct(ptr)
      }
    }

    @JvmName("c_strOf")
    public fun Long.c_str(destruct: Boolean): String = c_str(this, destruct)

    @JvmName("initStringOf")
    public fun String.initString(): Long = initString(this)

    @JvmStatic
    public fun initString(utf8 : String): Long {
      // NUL-terminate for the C side.
      val p1 = utf8 + "\u0000"
      val p0 = p1.toByteArray(Charsets.UTF_8)
      val ret = CSide.vstats_string_init(p0)
      return ret
    }

  }


}
