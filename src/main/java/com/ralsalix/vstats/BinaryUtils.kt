/*
 * Copies bytes between Kotlin arrays and native binary buffers in both directions.
 */
package com.ralsalix.vstats

class BinaryUtils {
  companion object {
    @JvmStatic
    fun data(handle: Long, release: Boolean): ByteArray {
      try {
        return CSide.memget(CSide.vstats_binary_data(handle), CSide.vstats_binary_size(handle))
      } finally {
        // The finally releases the handle, when asked to, even if the copy throws, so a caller
        // passing true must not use the handle afterwards.
        if (release) {
          CSide.vstats_binary_destruct(handle)
        }
      }
    }

    @JvmStatic
    fun initBinary(data: ByteArray): Long {
      val handle: Long = CSide.vstats_binary_init(data.size.toLong())
      CSide.memcpy(CSide.vstats_binary_data(handle), data)
      return handle
    }
  }
}
