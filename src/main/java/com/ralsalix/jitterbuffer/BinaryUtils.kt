/*
 * Moves bytes between a Kotlin ByteArray and a native binary handle: init sizes a handle, then
 * fills it; data copies it back out.
 */
package com.ralsalix.jitterbuffer

class BinaryUtils {
    companion object {
        @JvmStatic
        fun init(data: ByteArray): Long {
            val handle: Long = CSide.jitterbuffer_binary_init(data.size.toLong())
            CSide.memcpy(CSide.jitterbuffer_binary_data(handle), data)
            return handle
        }

        @JvmStatic
        fun data(handle: Long, destruct: Boolean): ByteArray {
            return try {
                CSide.memget(CSide.jitterbuffer_binary_data(handle), CSide.jitterbuffer_binary_size(handle))
            } finally {
                if (destruct) {
                    CSide.jitterbuffer_binary_destruct(handle)
                }
            }
        }
    }
}
